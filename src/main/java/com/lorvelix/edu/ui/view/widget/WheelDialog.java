/*
 * A bottom-anchored date picker dialog with year, month and day wheels lets the user choose a
 * birth date and reports it, with the computed age, to the OtherInfoActivity that opened it.
 * initWheel fills the wheels and preselects the date passed in. It also installs listeners that
 * rebuild the month and day lists in place, capping them at today's date for the current year and
 * at each month's length otherwise. The listeners and the set button share selectedYear and
 * selectedMonth, while the day is read straight from the day wheel when the button is pressed.
 */
package com.lorvelix.edu.ui.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorvelix.edu.R;
import com.lorvelix.edu.ui.activity.OtherInfoActivity;
import com.lorvelix.utils.SystemTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WheelDialog extends AlertDialog {

    private Context mContext;
    /**
     * Birth date to preselect, split on hyphens as year-month-day such as "2005-3-9"; null skips
     * preselection and starts selectedYear at 2000 and selectedMonth at 1.
     */
    private String mBirth;

    private WheelView yearWV;
    private WheelView monthWV;
    private WheelView dayWV;

    /**
     * Kept as fields because the listeners replace their contents in place instead of installing
     * new adapters.
     */
    private WheelAdapter monthAdapter;
    private WheelAdapter dayAdapter;

    public WheelDialog(Context context, String mBirth) {
        super(context, R.style.full_screen_dialog);
        this.mContext = context;
        this.mBirth = mBirth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(mContext).inflate(R.layout.activity_wheel, null); 
        setContentView(root);
    	// The window spans the full screen width at a fixed d_290 height, pinned to the bottom,
    	// and the inflated root gets the same height so the layout fills exactly that window.
    	int height = mContext.getResources().getDimensionPixelSize(R.dimen.d_290);
    	getWindow().setLayout(SystemTool.getScreenWidth(mContext), height); 
    	getWindow().setGravity(Gravity.BOTTOM);
    	setCanceledOnTouchOutside(true);
    	root.getLayoutParams().height = height;
        
        // initWheel runs before initButton because the set handler reads dayWV and the selected
        // fields that initWheel fills.
        initWheel();
        initButton();
    }

    private void initButton() {
    	findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The day comes from the wheel's current item while year and month come from the
				// fields the listeners keep, giving an unpadded string such as "2005-3-9"; the
				// cast below needs the dialog's context to be an OtherInfoActivity, otherwise it
				// throws ClassCastException.
				String day = (String) dayWV.getSelectedItem();
				//算岁数
				String age = getAgeByBirthday(selectedYear, selectedMonth, Integer.valueOf(day));
		        ((OtherInfoActivity)mContext).updateAge(selectedYear+"-"+selectedMonth+"-"+day, age);
		        dismiss();
			}
		});
    	
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Today's date with a 1-based month, used as the upper bound for month and day lists when the
     * current year is selected.
     */
    private int year, month, day;
    /**
     * The year and month currently chosen, written by preselection and the listeners and read by
     * updateDay and the set button.
     */
    private int selectedYear, selectedMonth;
    private void initWheel() {
        yearWV = (WheelView) findViewById(R.id.wheelview_year);
        monthWV = (WheelView) findViewById(R.id.wheelview_month);
        dayWV = (WheelView) findViewById(R.id.wheelview_day);

        year = getTime(Calendar.YEAR);
        month = getTime(Calendar.MONTH);
        day = getTime(Calendar.DAY_OF_MONTH);

        // Years run from 2000 up to the current year, so a year's list position is the year minus
        // 2000.
        yearWV.setAdapter(new WheelAdapter(mContext, prepareDatas(2000, year)));

        // Months and days start at their full ranges and are trimmed later by the listeners.
        monthAdapter = new WheelAdapter(mContext, prepareDatas(1, 12));
        monthWV.setAdapter(monthAdapter);

        dayAdapter = new WheelAdapter(mContext, prepareDatas(1, 31));
        dayWV.setAdapter(dayAdapter);
        
        // Each part falls back to a default when it is missing or not a number, since the catch
        // also covers an index past the end of the split array; "2005-3-9" selects positions 5, 2
        // and 8.
        if(mBirth!=null){
        	String[] dates = mBirth.split("-");
        	try {
        		selectedYear = Integer.valueOf(dates[0]);
			} catch (Exception e) {
				selectedYear = 2000;
			}
        	yearWV.setSelection(selectedYear-2000, true);
        	// Enlarges the preselected label the same way the listeners do after a scroll.
        	setSelectedItemHeight(yearWV);
        	
        	try {
        		selectedMonth = Integer.valueOf(dates[1]);
			} catch (Exception e) {
				selectedMonth = 1;
			}
        	monthWV.setSelection(selectedMonth-1, true);
        	setSelectedItemHeight(monthWV);
        	
        	Integer selectedDay;
        	try {
        		selectedDay = Integer.valueOf(dates[2]);
			} catch (Exception e) {
				selectedDay = 1;
			}
        	dayWV.setSelection(selectedDay-1, true);
        	setSelectedItemHeight(dayWV);
        	
        }else{
        	selectedYear = 2000;
        	selectedMonth = 1;
        }
        

        // Choosing the current year limits months to 1..month; the day range then stops at today's
        // day when the shown month is at or past the current month, and otherwise comes from
        // updateDay by month length.
        yearWV.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
            	// Separators stay hidden while the lists are rebuilt and are restored by the
            	// posted runnable below.
            	monthWV.clearLines();
            	dayWV.clearLines();
            	// The year is taken from the selected label's text, not computed from the
            	// position.
            	selectedYear = Integer.valueOf(((TextView)view).getText().toString());
                if (selectedYear == year) {
                    monthAdapter.updateDatas(prepareDatas(1, month));
                } else {
                    monthAdapter.updateDatas(prepareDatas(1, 12));
                }
                String monthDate = ((TextView)monthWV.getSelectedView()).getText().toString();
                Integer monthInt = Integer.valueOf(monthDate);
                if(selectedYear==year && monthInt>=month){
                	dayAdapter.updateDatas(prepareDatas(1, day));	
                }else{
                	updateDay(monthDate);
                }
                
                // Posted so it runs on a later message-loop turn after this callback returns; it
                // then sets the selected month and day labels to their wheels' enlarged height and
                // redraws the separators.
                handler.post(new Runnable() {
					@Override
					public void run() {
						((TextView)monthWV.getSelectedView()).setHeight(monthWV.getSelectedItemHeight());
						((TextView)dayWV.getSelectedView()).setHeight(dayWV.getSelectedItemHeight());
						
                		monthWV.resetLines();
                    	dayWV.resetLines();
					}
				});
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }
        });

        // A month change stores the month via updateDay and rebuilds the day list before resizing
        // the day label.
        monthWV.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
            	dayWV.clearLines();
                String monthDate = ((TextView)view).getText().toString();
                updateDay(monthDate);
                
                handler.post(new Runnable() {
					@Override
					public void run() {
						((TextView)dayWV.getSelectedView()).setHeight(dayWV.getSelectedItemHeight());
						dayWV.resetLines();
					}
				});
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }
        });

        // Only restyles the selected day; the day value itself is read when the set button is
        // pressed.
        dayWV.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
            	dayWV.clearLines();
            	handler.post(new Runnable() {
					@Override
					public void run() {
						((TextView)dayWV.getSelectedView()).setHeight(dayWV.getSelectedItemHeight());
						dayWV.resetLines();
					}
				});
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }
        });

    }
    
    /**
     * Stores the month and rebuilds the day list: up to today's day for the current year and
     * month, 31 or 30 by the month lists, and for month 2 either 29 in a leap year or 28. Example:
     * 2000 gives 29 because it is divisible by 400, 2004 gives 29 by the divisible-by-4 rule.
     */
    private void updateDay(String monthDate){
    	selectedMonth = Integer.valueOf(monthDate);
        if (selectedYear == year && selectedMonth == month) {
            dayAdapter.updateDatas(prepareDatas(1, day));
        } else {
            // Membership is tested on the label string, so labels must be unpadded such as "3", as
            // prepareDatas produces.
            if (list_big.contains(monthDate)) {
                dayAdapter.updateDatas(prepareDatas(1, 31));
            } else if (list_little.contains(monthDate)) {
                dayAdapter.updateDatas(prepareDatas(1, 30));
            } else {
                if (selectedMonth == 2) {
                    if ((selectedYear % 4 == 0) && (selectedYear % 100 != 0) || (selectedYear % 400 == 0)) {
                        dayAdapter.updateDatas(prepareDatas(1, 29));
                    } else {
                        dayAdapter.updateDatas(prepareDatas(1, 28));
                    }
                }
            }
        }
    }
    
    /**
     * Posts to the selected view so the new layout height, the wheel's enlarged selected height,
     * is applied on a later message-loop turn; nothing happens when no view is selected yet.
     */
    private void setSelectedItemHeight(final WheelView wheelView){
    	final View selectedView = wheelView.getSelectedView();
    	if(selectedView!=null){
    		selectedView.post(new Runnable() {
    			@Override
    			public void run() {
    				selectedView.getLayoutParams().height = wheelView.getSelectedItemHeight();
    			}
    		});
    	}
    }
    
    /**
     * Created at field initialisation with the no-argument constructor, so it posts to the looper
     * of the thread that builds the dialog.
     */
    private Handler handler = new Handler();
    /**
     * Month labels with 31 and 30 days; February is handled separately in updateDay.
     */
    private String months_big[] = {"1","3","5","7","8","10","12"};
    private String months_little[] = {"4","6","9","11"};
    private List<String> list_big = Arrays.asList(months_big);
    private List<String> list_little = Arrays.asList(months_little);

    /**
     * Serves the string list as rows inflated from wheel_textview, which getView treats as a
     * TextView and reuses via convertView.
     */
    class WheelAdapter extends BaseAdapter {

        Context context;
        List<String> list;

        public WheelAdapter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wheel_textview, null);
            }
            ((TextView) convertView).setText(list.get(position) + "");
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Refills the list passed at construction in place, so that list must be mutable; the
         * ArrayLists from prepareDatas are.
         */
        public void updateDatas(List<String> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

    }
    
    
    /**
     * Returns start to end inclusive as strings, e.g. (1, 3) gives "1", "2", "3"; start greater
     * than end gives an empty list.
     */
    @NonNull
    private List<String> prepareDatas(int start, int end) {
        List<String> datas = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            datas.add(String.valueOf(i));
        }
        return datas;
    }
    
    /**
     * Calendar.MONTH counts from 0, so it is incremented to match the 1..12 month labels.
     */
    private int getTime(int type) {
        Calendar c = Calendar.getInstance();
        int time = c.get(type);
        if (Calendar.MONTH == type) {
            time++;
        }
        return time;
    }
    
    /**
     * Age in whole years: the year difference, less one when this year's birthday is still ahead.
     * Example: 10 years apart with the current month index 3 and the birth month index 6 gives 9;
     * in the same month, today's day 3 before birth day 10 also gives 9.
     */
    private String getAgeByBirthday(int ageYear, int ageMonth, int ageDay) {
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        // ageMonth is 1-based, Calendar months are 0-based
        cal.set(ageYear, ageMonth - 1, ageDay);
        // Birth fields are read back from the calendar after set instead of using the arguments
        // directly.
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth; // 计算整岁数
        // A zero year difference returns "0" before the month check, so a birthday later this year
        // cannot give -1.
        if (age == 0) {
            return "0";
        }
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {// 如果生日在当月，但是未达到生日当天的日期，年龄减一
                    age--;
                }
            } else {
                age--;// 如果当前月份在生日月份之前，年龄减一
            }
        }
        return String.valueOf(age);
    }

}
