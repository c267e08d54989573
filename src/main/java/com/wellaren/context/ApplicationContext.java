package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.manager.ForumCredentialManager;
import com.wellaren.manager.MetadataManager;
import com.wellaren.service.ForumService;

/**
 * The app's Application: initialises Fresco and creates the managers that every screen reads.
 */
public class ApplicationContext extends Application {
	public MetadataManager metadataManager;
	public ForumService forumManager;
	public ForumCredentialManager forumCredentialManager;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
		metadataManager = new MetadataManager(this);
		forumManager = new ForumService(metadataManager.metadata.forumModule);
		forumCredentialManager = new ForumCredentialManager(this);
	}

	/** Screens are started from this context, outside any activity, so each gets a new task. */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
