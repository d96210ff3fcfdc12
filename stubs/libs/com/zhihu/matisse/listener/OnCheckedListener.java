/* Stand-in for the Matisse media picker (not served here). */
package com.zhihu.matisse.listener;

public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
