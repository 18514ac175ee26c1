/*
 * Extends the platform preference category and, on each bind, shows or hides the title, applies
 * capitals and adds a top gap unless the category is first. The three flags are fixed at
 * construction. The one-argument constructor gives a titled, non-first category without capitals.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

/**
 * Group header of the settings list. Every category but the first gets extra space above it; the
 * title can be hidden (the group then only starts a new section) or shown in capitals.
 */
public class CustomPreferenceCategory extends PreferenceCategory
{
	private static final int GROUP_GAP_DP = 16;

	private final boolean m_isFirst;
	private final boolean m_showTitle;
	private final boolean m_allCaps;

	public CustomPreferenceCategory(Context context)
	{
		this(context, false, true, false);
	}

	public CustomPreferenceCategory(Context context, boolean isFirst, boolean showTitle)
	{
		this(context, isFirst, showTitle, false);
	}

	public CustomPreferenceCategory(Context context, boolean isFirst, boolean showTitle, boolean allCaps)
	{
		super(context);
		m_isFirst = isFirst;
		m_showTitle = showTitle;
		m_allCaps = allCaps;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		TextView title = view.findViewById(android.R.id.title);
		if (title != null)
		{
			title.setVisibility(m_showTitle ? View.VISIBLE : View.GONE);
			title.setAllCaps(m_allCaps);
		}

		// Header views are recycled between categories, so the gap is added to the view's own
		// top padding, remembered on first bind.
		if (!(view.getTag() instanceof Integer))
		{
			view.setTag(view.getPaddingTop());
		}
		// 16 dp scaled by density; at density 3.0 that is 48 px above the remembered base padding,
		// and 0 for the first category.
		int gap = m_isFirst ? 0 : Math.round(GROUP_GAP_DP * getContext().getResources().getDisplayMetrics().density);
		view.setPadding(view.getPaddingLeft(), (Integer)view.getTag() + gap, view.getPaddingRight(), view.getPaddingBottom());
	}
}
