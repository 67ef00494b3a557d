package com.cyledor.cocosplay;

import com.cyledor.cocosplay.host.CocosPlayHostBaseActivity;

/**
 * Host activity for a game whose main activity is an Activity of another kind.
 */
public class LoadActivity extends CocosPlayHostBaseActivity {
}
