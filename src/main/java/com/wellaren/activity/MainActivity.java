package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.util.ErrorLogger;

/** The launcher: the account screen of the forum module in the app's settings. */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationContext app = (ApplicationContext) getApplicationContext();
		show(this, savedInstanceState, new ForumAccountFragment(), app.metadataManager.metadata.forumModule.id);
	}

	/** Rebuilds the options menu, so that search follows the sign-in state. */
	public void refreshNavigation() {
		supportInvalidateOptionsMenu();
	}

	/** Colours the action bar by ActionBarBgColor and shows fragment with ARG_MODULE_ID. */
	public static void show(AppCompatActivity activity, Bundle savedInstanceState, Fragment fragment, long moduleId) {
		ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
		try {
			int color = Color.parseColor(app.metadataManager.metadata.ActionBarBgColor);
			activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		} catch (IllegalArgumentException ex) {
			ErrorLogger.log(ex);
		}
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putLong("ARG_MODULE_ID", moduleId);
			fragment.setArguments(arguments);
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
