/*
 * Holds a leaderboard snapshot: a timestamp plus five ranked entry arrays. Gson fills the nested
 * set from the JSON keys "0" to "4" through SerializedName, in the same order as the OVERALL_KEY
 * to REFERRER_KEY constants in UserStats.LeaderboardStat. The toString methods nest, each level
 * calling the next, to print the whole snapshot.
 */
package com.fendavio.funnypics.models;

import com.google.gson.annotations.SerializedName;

public class LeaderboardData {
	
	private String timeStamp;
	private LeaderboardDataSet leaderboardDataSet;
	
	public String getTimestamp() {
		return timeStamp;
	}
	
	public LeaderboardDataSet getLeaderboardDataSet() {
		return leaderboardDataSet;
	}
	
	public String toString() {
		String NEWLINE = System.getProperty("line.separator");
		// Calls toString on the data set directly, so a snapshot with no data set throws
		// NullPointerException here.
		return "timeStamp: " + timeStamp + NEWLINE +
				"leaderboardDataSet:" + NEWLINE +
				leaderboardDataSet.toString();
	}
	
	public static class LeaderboardDataSet {
		
		/**
		 * Number keys map to named arrays: for example, the JSON key "2" fills commenter, matching
		 * COMMENTER_KEY = 2.
		 */
		@SerializedName("0")
		private LeaderboardEntry[] overall;
		
		@SerializedName("1")
		private LeaderboardEntry[] voter;
		
		@SerializedName("2")
		private LeaderboardEntry[] commenter;
		
		@SerializedName("3")
		private LeaderboardEntry[] uploader;
		
		@SerializedName("4")
		private LeaderboardEntry[] referrer;
		
		public LeaderboardEntry[] getOverallEntries() {
			return overall;
		}
		
		public LeaderboardEntry[] getUploaderEntries() {
			return uploader;
		}
		
		public LeaderboardEntry[] getCommenterEntries() {
			return commenter;
		}
		
		public LeaderboardEntry[] getReferrerEntries() {
			return referrer;
		}
		
		public LeaderboardEntry[] getVoterEntries() {
			return voter;
		}
		
		public String toString() {
			String NEWLINE = System.getProperty("line.separator");
			StringBuilder sb = new StringBuilder();
			// build up the output so it looks right
			sb.append(">> overall:").append(NEWLINE);
			// Each of the five arrays must be non-null for these loops. Each entry's text already
			// ends with a line separator, so entries stack one per line, and only the first line
			// of each entry is indented.
			for(LeaderboardEntry e : overall) {
				sb.append("    ").append(e.toString());
			}
			sb.append(">> voter:").append(NEWLINE);
			for(LeaderboardEntry e : voter) {
				sb.append("    ").append(e.toString());
			}
			sb.append(">> commenter:").append(NEWLINE);
			for(LeaderboardEntry e : commenter) {
				sb.append("    ").append(e.toString());
			}
			sb.append(">> uploader:").append(NEWLINE);
			for(LeaderboardEntry e : uploader) {
				sb.append("    ").append(e.toString());
			}
			sb.append(">> referrer:").append(NEWLINE);
			for(LeaderboardEntry e : referrer) {
				sb.append("    ").append(e.toString());
			}
			return sb.toString();
		}
		
		/**
		 * Counts the five arrays, not the entries in them, so the value stays 5 even when the
		 * arrays are empty.
		 */
		public int getCount() {
		    // we just have the 5 sets in here
		    return 5;
		}
	}
	
	public static class LeaderboardEntry {
		private int rank;
		private String userId;
		private String userAvatarUrl;
		private int pointValue;
		
		public int getRank() {
			return rank;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public String getUserAvatarUrl() {
			return userAvatarUrl;
		}
		
		public int getPointValue() {
			return pointValue;
		}
		
		public String toString() {
			String NEWLINE = System.getProperty("line.separator");
			return "rank: " + rank + NEWLINE +
				   "userId: " + userId + NEWLINE +
				   "userAvatarUrl: " + userAvatarUrl + NEWLINE +
				   "pointValue: " + pointValue + NEWLINE;
		}
	}
}
