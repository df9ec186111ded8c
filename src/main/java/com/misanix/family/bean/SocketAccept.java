/*
 * One JSON frame from the chat server, whose useful fields depend on type. result carries message
 * streams for type 5, chatGroups the group list for 1000, and members the member list for 1001;
 * groupId and ignore give the do-not-disturb state for 1002, and type 2 is a receipt judged by
 * success. The nested classes follow the JSON nesting from stream to single message to message
 * content. No class here has setters, so instances come from a reflective JSON parser and are only
 * read.
 */
package com.misanix.family.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天服务器发来的一帧（JSON）：type 2 回执，5 消息流，1000 群列表，1001 群成员，1002 免打扰。
 */
public class SocketAccept {
	private boolean success;
	/**
	 * Check this first: it decides which of result, chatGroups and members the frame is meant to
	 * carry.
	 */
	private int type;
	private String sessionId;
	private long groupId;
	private int ignore;
	private Result result;
	private List<ChatGroups> chatGroups;
	private List<Members> members;

	public boolean isSuccess() {
		return success;
	}

	public int getType() {
		return type;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getGroupId() {
		return groupId;
	}

	public int getIgnore() {
		return ignore;
	}

	public Result getResult() {
		return result;
	}

	public List<ChatGroups> getChatGroups() {
		return chatGroups;
	}

	public List<Members> getMembers() {
		return members;
	}

	/** 消息流：maxStreamIndex 是这一帧里最大的流序号 */
	public static class Result {
		/**
		 * Held as a double, so converting it to a long truncates any fraction, and integers above
		 * 2^53 lose precision.
		 */
		private double maxStreamIndex;
		private ArrayList<Streams> streams;

		public double getMaxStreamIndex() {
			return maxStreamIndex;
		}

		public ArrayList<Streams> getStreams() {
			return streams;
		}

		/** 一个会话：type 1 单聊（thirdId 对方），2 群聊（thirdId 群）；data 新的在前 */
		public static class Streams {
			private int type;
			private long uid;
			private long thirdId;
			private String thirdNick;
			private String thirdIcon;
			/**
			 * Newest message first, so walk it backwards to show messages in time order.
			 */
			private List<Data> data;

			public int getType() {
				return type;
			}

			public long getUid() {
				return uid;
			}

			public long getThirdId() {
				return thirdId;
			}

			public String getThirdNick() {
				return thirdNick;
			}

			public String getThirdIcon() {
				return thirdIcon;
			}

			public List<Data> getData() {
				return data;
			}

			/** 一条消息 */
			public static class Data {
				private long id;
				private String clientId;
				private long time;
				private long authorId;
				private String authorNick;
				private String authorIcon;
				private MessageChat messageChat;

				public long getId() {
					return id;
				}

				public String getClientId() {
					return clientId;
				}

				public long getTime() {
					return time;
				}

				public long getAuthorId() {
					return authorId;
				}

				public String getAuthorNick() {
					return authorNick;
				}

				public String getAuthorIcon() {
					return authorIcon;
				}

				public MessageChat getMessageChat() {
					return messageChat;
				}

				/** 消息内容：文字、图片地址、语音（上传回执 JSON）、表情名，只有一项 */
				public static class MessageChat {
					private String word;
					private String picture;
					/**
					 * Holds the upload receipt JSON, not a URL; parse it into VideoData to reach
					 * groupName and fileName.
					 */
					private String voice;
					/**
					 * Text here, while SendData keeps voiceDuration as an int, so parse it when
					 * copying between the two.
					 */
					private String voiceDuration;
					private String emotion;

					public String getWord() {
						return word;
					}

					public String getPicture() {
						return picture;
					}

					public String getVoice() {
						return voice;
					}

					public String getVoiceDuration() {
						return voiceDuration;
					}

					public String getEmotion() {
						return emotion;
					}
				}
			}
		}
	}

	/** 群列表里的一个群 */
	public static class ChatGroups {
		private String groupId;
		private String groupName;
		private String picturePath;
		/**
		 * The per-group form of the do-not-disturb flag that a 1002 frame carries at top level
		 * with groupId.
		 */
		private int ignore;
		private String className;
		private String studentId;

		public String getGroupId() {
			return groupId;
		}

		public String getGroupName() {
			return groupName;
		}

		public String getPicturePath() {
			return picturePath;
		}

		public int getIgnore() {
			return ignore;
		}

		public String getClassName() {
			return className;
		}

		public String getStudentId() {
			return studentId;
		}
	}

	/** 群成员：type 0 家长，1 老师，2 园长 */
	public static class Members {
		private String uid;
		private String nick;
		private String mobile;
		private String picturePath;
		private String sign;
		/**
		 * An int here while ChatLists keeps type as text; the ChatLists int constructor and
		 * setType do that conversion.
		 */
		private int type;

		public String getUid() {
			return uid;
		}

		public String getNick() {
			return nick;
		}

		public String getMobile() {
			return mobile;
		}

		public String getPicturePath() {
			return picturePath;
		}

		public String getSign() {
			return sign;
		}

		public int getType() {
			return type;
		}
	}
}
