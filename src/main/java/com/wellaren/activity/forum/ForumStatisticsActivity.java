/*
 * Hosts ForumStatisticsFragment through MainActivity.show with the intent's module id, or 0 when
 * the intent carries none.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

/** The statistics screen of the module in ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show adds the fragment only on a first start, not after a recreation that restores it.
		MainActivity.show(this, savedInstanceState, new ForumStatisticsFragment(), getIntent().getLongExtra("ARG_MODULE_ID", 0));
	}
}
