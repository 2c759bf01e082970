package com.lanrerex.integration.app;

/**
 * Base of the vnotes settings forms.
 */
public class CM_PreferenceForm extends SM_AppCompatPreferenceActivity {
}
