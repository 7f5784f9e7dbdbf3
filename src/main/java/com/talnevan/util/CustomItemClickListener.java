/*
 * Callback interface passing a clicked view and its item position to a listener.
 */
package com.talnevan.util;

import android.view.View;

public interface CustomItemClickListener {
  void onItemClick(View v, int position);
}
