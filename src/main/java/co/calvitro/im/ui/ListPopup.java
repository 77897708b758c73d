/*
 * Builds a menu of icon-and-text rows with an optional coloured title row on top, and shows it as
 * a ListPopupWindow anchored to a view or, with no anchor, as a dialog. Items and title are set
 * before show, which wraps them in a ListAdapter whose row 0 is the title when one is set. In both
 * forms clicks on the title are ignored, later positions shift down by one so the caller sees
 * indexes in addItem order, and the menu is dismissed before the caller's listener runs. The popup
 * takes the width of its widest measured row.
 */
package co.calvitro.im.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ListPopupWindow;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.im.extras.Utils;

import java.util.ArrayList;

public class ListPopup {
	/**
	 * The 6 is only an initial capacity; any number of items can be added.
	 */
	private ArrayList<DataClass> data = new ArrayList<DataClass>(6);
	private Context context;
	private String ListTitle;
	private Resources r;
	
	class DataClass
	{
		Drawable icon;
		String title;
		public DataClass(Drawable ic, String txt)
		{
			icon = ic;
			title = txt;
		}
	}
	
	public ListPopup(Context context)
	{
		this.context = context;
		r = context.getResources();
	}
	
	public void addItem(Drawable ic, String title)
	{
		data.add(new DataClass(ic, title));
	}
	
	/**
	 * -1 means no icon and gives a text-only row; any other value is loaded as a drawable resource
	 * id.
	 */
	public void addItem(int icon, String title)
	{
		Drawable ic = null;
		if (icon != -1) {
			ic = r.getDrawable(icon);
		}
		data.add(new DataClass(ic, title));
	}
	
	/**
	 * A non-null title adds a row ahead of the items and shifts every item position by one; the
	 * adapter and click handlers read this field live.
	 */
	public void setTitle(String title)
	{
		ListTitle = title;
	}
	
	public void show(View v, final OnItemClickListener clickListener)
	{
		final ListAdapter adapter = new ListAdapter(context);
		
		// Without an anchor a dialog is used. Like the popup it skips the title row, reports
		// positions past it and dismisses on click.
		if (v == null)
		{
			ListView lv = new ListView(context);
			lv.setBackgroundColor(Color.WHITE);
			lv.setAdapter(adapter);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(lv);
			final AlertDialog dialog = builder.create();
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					// The post-decrement tests the original position and then shifts it, so with a
					// title a click at position 3 reaches the listener as 2.
					if (ListTitle != null && position-- == 0)
						return;
					dialog.dismiss();
					clickListener.onItemClick(parent, view, position, id);
				}
			});
			dialog.show();
		}
		else
		{
			final ListPopupWindow pop = new ListPopupWindow(context);
			pop.setAnchorView(v);
			pop.setAdapter(adapter);
			pop.setOnItemClickListener(clickListener);
			pop.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					// ignore clicks on the title row and shift positions past it
					if (ListTitle != null)
					{
						if (position == 0)
						{
							return;
						}
						position--;
					}
					pop.dismiss();
					clickListener.onItemClick(parent, view, position, id);
				}
			});
			// The widest row, padding and icon included, sets the popup's content width.
			int width = measureContentWidth(adapter, context);
			Utils.log("Marlo", adapter.getCount()+":width:"+width);
			pop.setContentWidth(width);
			pop.setModal(true);
			pop.show();
		}
	}
	
	/**
	 * Measures every row at its natural size and returns the largest width, or 0 when there are no
	 * rows. A view is passed back as convertView for later rows of the same type, and a throwaway
	 * FrameLayout serves as parent.
	 */
	private int measureContentWidth(ListAdapter listAdapter, Context context) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final android.widget.ListAdapter adapter = listAdapter;
        // UNSPECIFIED with size 0 lets a TextView report its full single-line width instead of
        // wrapping to a limit.
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // Dropping the view on a type change keeps the title view from being handed to an item
            // row as convertView.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }
	
	
	
	class ListAdapter extends BaseAdapter
	{
		private Context context;
		/**
		 * Pixel sizes for 10, 30 and 5 dp, computed once per adapter; the wider right padding
		 * leaves room past the text.
		 */
		private int textviewPaddingAll, textViewPaddingRight , iconPadding;
		private ListAdapter(Context context)
		{
			this.context = context;
			textviewPaddingAll = Utils.calculateDpToPixel(context, 10);
			textViewPaddingRight = Utils.calculateDpToPixel(context, 30);
			iconPadding = Utils.calculateDpToPixel(context, 5);
		}

		@Override
		public int getCount() {
			int size = data.size();
			// For example three items and a title give four rows.
			return (ListTitle != null?size+1:size);
		}

		@Override
		public DataClass getItem(int position) {
			// Position 0 is the title and has no DataClass; getView calls this only for type 0
			// rows, so the shifted index stays within data.
			if (ListTitle != null)
			{
				position--;
			}
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call rather than reusing convertView.
			View v = null;
			switch (getItemViewType(position)) {
			case 0:
				DataClass data = getItem(position);
				TextView tv = new TextView(context);
				tv.setPadding(textviewPaddingAll, textviewPaddingAll, textViewPaddingRight,textviewPaddingAll);
				tv.setCompoundDrawablePadding(iconPadding);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
				tv.setText(data.title);
				if (data.icon != null)
					tv.setCompoundDrawablesWithIntrinsicBounds(data.icon, null, null, null);
				v = tv;
				break;
			case 1:
				TextView title = new TextView(context);
				title.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				title.setBackgroundColor(0xff0099cc);
				title.setTextColor(Color.WHITE);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
				title.setText(ListTitle);
				v = title;
				break;
			}
			return v;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types only when a title is set, with type 1 being the title at position 0.
			return (ListTitle != null ? 2 : 1);
		}
		
		@Override
		public int getItemViewType(int position) {
			return ((position == 0 && ListTitle != null) ? 1 : 0);
		}
		
	}

}
