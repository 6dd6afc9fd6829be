/*
 * Lists the students from DataCenter in a vertical RecyclerView with dividers. onActivityCreated
 * calls initView before handleDatas, because handleDatas uses the RecyclerView that initView
 * finds. A null or empty list leaves the RecyclerView without an adapter or layout manager, so it
 * shows nothing.
 */
package com.lorvelix.edu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.StudentInfo;
import com.lorvelix.edu.ui.adapter.StudentDetailAdapter;
import com.lorvelix.edu.ui.view.CustomDivider;

import java.util.List;

public class StudentDetailFragment extends BaseFragment {

    private View view;
    private RecyclerView detail;
    private StudentDetailAdapter detailAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the layout's root are not applied.
        view = inflater.inflate(R.layout.fragment_student_detail, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view field is set in onCreateView, which runs before this method, so the lookups in
        // initView have a view to search.
        initView();
        handleDatas();
    }

    private void handleDatas() {
        List<StudentInfo> studentInfoList = DataCenter.getInstance().studentInfoList;
        if (studentInfoList != null && studentInfoList.size() > 0) {
            detailAdapter = new StudentDetailAdapter(getActivity(), studentInfoList);
            detail.setAdapter(detailAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            detail.setLayoutManager(layoutManager);
            detail.addItemDecoration(new CustomDivider(getContext(), 0));
        }
    }

    private void initView() {
        detail = (RecyclerView) view.findViewById(R.id.recyclerview_student_detail);
        // Posted so the RecyclerView already has layout params when it is given full width and
        // height.
        detail.post(new Runnable() {
            @Override
            public void run() {
                detail.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                detail.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        });
    }
}
