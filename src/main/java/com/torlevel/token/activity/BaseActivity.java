package com.torlevel.token.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * 各功能界面的基类。Each screen draws its own title bar and wires its own back button, so the
 * base adds nothing but the FragmentActivity that RxPermissions needs.
 */
public class BaseActivity extends FragmentActivity {
}
