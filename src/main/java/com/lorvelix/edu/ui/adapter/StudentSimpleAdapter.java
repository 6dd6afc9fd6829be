/*
 * Shows a list of UserInfo entries as rows that display only the nickname, each inflated from one
 * item layout. setData swaps in the list the rows read from, and setItemClickListener registers
 * the receiver of taps. Each holder forwards a tap on its name view to that receiver, passing the
 * row's position and entry. setMode stores the mode that binding reads.
 */
package com.lorvelix.edu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class StudentSimpleAdapter extends RecyclerView.Adapter<StudentSimpleAdapter.SimpleStudentsViewHolder> {

    public enum Mode {
        NORMAL,
        SCORE

    }

    private List<UserInfo> mData = new ArrayList<UserInfo>();
    private ItemClickListener<UserInfo> mItemClickListener;
    private Mode mMode = Mode.NORMAL;
    private Context mContext;

    public StudentSimpleAdapter(Context context) {
        mContext = context;
    }

    public void setItemClickListener(ItemClickListener<UserInfo> simpleStudentsItemOnClickListener) {
        mItemClickListener = simpleStudentsItemOnClickListener;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * The list is kept by reference and no notify call is made here, so the caller must trigger a
     * refresh before the rows reflect the new data.
     */
    public void setData(List<UserInfo> data) {
        mData = data;
    }

    @Override
    public SimpleStudentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_view_simple_student, parent, false);
        return new SimpleStudentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SimpleStudentsViewHolder holder, int position) {
        UserInfo simpleStudentsBean = mData.get(position);
        holder.mTvName.setText(simpleStudentsBean.nickName);
        if (mMode == Mode.NORMAL) {

        } else if (mMode == Mode.SCORE) {

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class SimpleStudentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTvName;
        View mIconGood;

        public SimpleStudentsViewHolder(View itemView) {
            super(itemView);
            mTvName = (TextView) itemView.findViewById(R.id.tv_name);
            mIconGood = itemView.findViewById(R.id.icon_good);

            // Only the name view listens for clicks, so taps elsewhere in the row reach no
            // listener.
            mTvName.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener == null) {
                return;
            }
            int position = getAdapterPosition();
            // The adapter position is NO_POSITION while a change is pending. The bound check stops
            // a list that setData replaced with a shorter one from being indexed past its end.
            if (position == RecyclerView.NO_POSITION || position >= mData.size()) {
                return;
            }
            UserInfo simpleStudentsBean = mData.get(position);
            mItemClickListener.onItemClick(position, simpleStudentsBean);
        }
    }
}
