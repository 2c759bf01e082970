package com.lanrerex.integration.app;

/**
 * Base of the vnotes forms (inbox chain, record and forward forms).
 */
public class CM_Form extends SM_AppCompatActivity {
}
