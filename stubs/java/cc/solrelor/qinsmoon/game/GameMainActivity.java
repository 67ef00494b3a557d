// Stand-in for the main activity of the game APK (stubs/game/AndroidManifest.xml). The game itself is not rebuilt:
// the host finds this class through its class loader's parent. Its screen is a plain text view listing the calls the
// host forwarded to it; back finishes it.
package cc.solrelor.qinsmoon.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

public class GameMainActivity extends Activity {

	private TextView screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new TextView(this);
		screen.setBackgroundColor(Color.rgb(20, 60, 110));
		screen.setTextColor(Color.WHITE);
		screen.setTextSize(20);
		screen.setGravity(Gravity.CENTER);
		screen.setText("Qinsmoon\n" + getIntent().getStringExtra("extra.game.name"));
		setContentView(screen);
	}

	private void show(String call) {
		screen.append("\n" + call);
	}

	@Override
	protected void onResume() {
		super.onResume();
		show("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		show("onPause");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		show("onKeyDown " + keyCode);
		return keyCode != KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onBackPressed() {
		show("onBackPressed");
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		show("onTouchEvent");
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		show("onActivityResult " + requestCode + " " + resultCode);
	}
}
