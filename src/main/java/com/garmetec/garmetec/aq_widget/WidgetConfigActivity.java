/*
 * Empty abstract activity base that widget configuration screens extend to receive item-selection
 * callbacks.
 */
package com.garmetec.garmetec.aq_widget;

import android.widget.AdapterView;

import app.location.BaseActivity;

public abstract class WidgetConfigActivity extends BaseActivity implements AdapterView.OnItemSelectedListener
{

}
