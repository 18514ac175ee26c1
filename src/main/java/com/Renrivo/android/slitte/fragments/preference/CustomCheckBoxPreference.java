/*
 * Extends the platform check-box preference so that onBindView reapplies, on every bind, the state
 * held in the fields: check-box visibility and enabled state, an optional value text added once to
 * the widget frame, and an extra bottom gap for the last item. The setters change one field and
 * call notifyChanged so the list binds the row again. onClick skips the check toggle for button
 * rows. Every constructor funnels into the four-argument one; the text constructor sets m_text
 * after that call.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Settings row. A "button" row hides the check box and only reacts to clicks, a value row shows a
 * text in place of the check box, and a last item closes its group with extra space below.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference
{
	/**
	 * Marks the added value TextView, so a recycled row finds and reuses it rather than gaining a
	 * second one.
	 */
	private static final String VALUE_VIEW_TAG = "CustomCheckBoxPreference.value";
	/**
	 * Converted with the display density at bind time; at density 2.0 the gap is 16 px.
	 */
	private static final int LAST_ITEM_GAP_DP = 8;

	private final boolean m_isButton;
	private boolean m_isLastItem;
	private boolean m_checkBoxEnabled = true;
	private String m_text = null;

	public CustomCheckBoxPreference(Context context)
	{
		this(context, false, false, true);
	}

	public CustomCheckBoxPreference(Context context, boolean isButton)
	{
		this(context, isButton, false, true);
	}

	public CustomCheckBoxPreference(Context context, boolean isButton, boolean isLastItem)
	{
		this(context, isButton, isLastItem, true);
	}

	public CustomCheckBoxPreference(Context context, boolean isButton, boolean isLastItem, boolean clickable)
	{
		super(context);
		m_isButton = isButton;
		m_isLastItem = isLastItem;
		setSelectable(clickable);
	}

	public CustomCheckBoxPreference(boolean isButton, Context context, String text)
	{
		this(context, isButton, false, true);
		m_text = text;
	}

	public void setCheckBoxEnabled(boolean enabled)
	{
		m_checkBoxEnabled = enabled;
		notifyChanged();
	}

	public void setLastItem(boolean lastItem)
	{
		m_isLastItem = lastItem;
		notifyChanged();
	}

	public void setText(String text)
	{
		m_text = text;
		notifyChanged();
	}

	@Override
	protected void onClick()
	{
		// A button row has no check state to toggle; only its click listener runs.
		if (!m_isButton)
		{
			super.onClick();
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// Row views are recycled between rows of this class, so every state is set on each bind.
		View checkBox = view.findViewById(android.R.id.checkbox);
		if (checkBox != null)
		{
			checkBox.setVisibility(m_isButton ? View.GONE : View.VISIBLE);
			// The check box is disabled when either the preference itself or m_checkBoxEnabled is
			// off.
			checkBox.setEnabled(isEnabled() && m_checkBoxEnabled);
		}

		ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
		if (widgetFrame != null)
		{
			TextView valueView = widgetFrame.findViewWithTag(VALUE_VIEW_TAG);
			// A value view is created only when there is text; once added it stays in the frame
			// and is hidden while the text is null.
			if (valueView == null && m_text != null)
			{
				valueView = new TextView(getContext());
				valueView.setTag(VALUE_VIEW_TAG);
				widgetFrame.addView(valueView);
			}
			if (valueView != null)
			{
				valueView.setText(m_text);
				valueView.setVisibility(m_text != null ? View.VISIBLE : View.GONE);
			}
			// The frame is hidden only for a button row without text, so a button row can still
			// show a value.
			widgetFrame.setVisibility(m_isButton && m_text == null ? View.GONE : View.VISIBLE);
		}

		// The view's first bottom padding is kept in its tag, so the gap is added to that base
		// rather than piling up on each rebind: with a 10 px base at density 2.0 every bind gives
		// 26 px, not 26 then 42.
		if (!(view.getTag() instanceof Integer))
		{
			view.setTag(view.getPaddingBottom());
		}
		int gap = m_isLastItem ? Math.round(LAST_ITEM_GAP_DP * getContext().getResources().getDisplayMetrics().density) : 0;
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (Integer)view.getTag() + gap);
	}
}
