package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** Not in this code: a declared screen that opens with its extras. */
public class ForumConversationActivity extends AppCompatActivity {
}
