package com.lanrerex.integration.app;

import androidx.fragment.app.FragmentActivity;

/**
 * FragmentActivity base of the onboarding screens.
 */
public class SM_FragmentActivity extends FragmentActivity {
}
