package com.wellaren.model.forum;

/** One forum module: where its forum is, what the forum allows and who is signed in. */
public class ForumModule {
	public final long id;
	/** The forum's base URL; requests go to url + "/config" and so on. */
	public String url;
	/** From the settings: the forum's people are not shown. */
	public boolean peopleHidden;
	/** The forum's config, null until loaded. */
	public Config config;
	/** The signed-in user, null when signed out. */
	public User user;

	public ForumModule(long id, String url, boolean peopleHidden) {
		this.id = id;
		this.url = url;
		this.peopleHidden = peopleHidden;
	}

	/** The forum's flags, each "1" or "0". */
	public static class Config {
		public String allowGuestPeople;
		public String allowSignUp;
		public String allowGuestSearch;
		public String messages;
		public String conversations;
	}

	public static class User {
		public long userId;
		public String userName;
		public String avatarUrl;
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchAllowed() {
		return config != null && "1".equals(config.allowGuestSearch);
	}

	public boolean isPeopleHidden() {
		return peopleHidden;
	}

	public boolean isMessageSupported() {
		return config != null && "1".equals(config.messages);
	}

	public boolean isConversationSupported() {
		return config != null && "1".equals(config.conversations);
	}
}
