package com.cyledor.cocosplay;

/**
 * Host activity for a game whose main activity is a FragmentActivity.
 */
public class LoadFragmentActivity extends LoadActivity {
}
