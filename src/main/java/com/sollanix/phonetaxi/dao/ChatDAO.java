/*
 * Stores chat messages per user in the chats table and reads them back as ChatEntity lists. A read
 * returns either all of a user's rows or those dated after a cutoff a given number of days back,
 * optionally only the unread ones. Every public method opens the inherited connection itself and
 * closes it in finally, so a method that calls another, as delChats does, must do so before
 * opening its own connection. Read state is kept as the text Y or N, and status as text that is
 * parsed back to an int.
 */
package com.sollanix.phonetaxi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sollanix.core.date.KDate;
import com.sollanix.core.date.Kalendar;
import com.sollanix.phonetaxi.bean.ChatEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatDAO extends BaseDAO {
	private static final String TAG = "ChatDAO";
	public static final String TABLE_NAME = "chats";
	public static final String USERID = "userid";
	/**
	 * Hides BaseDAO.ID because the chats table's key column is named id, not _id.
	 */
	public static final String ID = "id";
	public static final String MSGFLAG = "msgflag";
	public static final String MSGTYPE = "msgtype";
	public static final String DURATION = "duration";
	public static final String TIME = "ctime";
	public static final String DATE = "cdate";
	public static final String HASREAD = "hasread";
	public static final String STATUS = "status";
	public static final String FILEPATH = "filePath";
	
	public ChatDAO(Context ctx){
		super(ctx);
	}
	
	public ChatEntity addChat(ChatEntity chat,String userId) {
		Log.d(TAG, "create Chat.");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(MSGFLAG, chat.getMsgFlag());
			initialValues.put(USERID, userId);
			initialValues.put(MSGTYPE, chat.getMsgType());
			initialValues.put(DURATION, chat.getDuration());
			initialValues.put(TIME, chat.getTime());
			initialValues.put(DATE, chat.getDate());

			// Readers set hasRead only for Y, while the unread query matches only N.
			initialValues.put(HASREAD, chat.isHasRead() ? "Y" : "N");
			initialValues.put(STATUS, chat.getStatus());
			initialValues.put(FILEPATH, chat.getFilePath());
			
			// insert returns the new autoincrement id, or -1 when the row could not be written,
			// and that value becomes the entity's id as a string.
			long id = mDb.insert(TABLE_NAME, null, initialValues);
			chat.setId(String.valueOf(id));
			
			System.out.println("Add chat id=" + id + " and MSGFLAG="
					+ chat.getMsgFlag() + "OK!");
			return chat;
		} finally {
			closeDb();
		}
	}
	
	public void updateHasRead(ChatEntity chat) {
		Log.d(TAG, "update Chat hasread");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(HASREAD, "Y");
			// Matches the row by the id that addChat or a query put on the entity; an id matching
			// no row changes nothing in the table, but the in-memory flag below is still set.
			String whereClause = ID + " = ?";
			String[] whereArgs = { chat.getId() };
			mDb.update(TABLE_NAME, initialValues, whereClause, whereArgs);

			System.out.println("update Chat hasread chat id=" + chat.getId()
					+ " OK!");
			System.out.println("chat.isHasRead()0=" + chat.isHasRead());
			chat.setHasRead(true);
			System.out.println("chat.isHasRead()=" + chat.isHasRead());

		} finally {
			closeDb();
		}
	}
	
	public void delChats(String userId) {
		try {
			// The paths are read first because getChats opens and closes the connection itself,
			// which would close the one opened below if it ran after it.
			List<ChatEntity> chatlist=getChats(userId);
			for (ChatEntity chat : chatlist) {
				String filepath = chat.getFilePath();
				File file = new File(filepath);
				// Missing files are skipped; a null path makes new File throw, and the catch then
				// abandons the remaining files while the rows are still deleted below.
				if (file.exists()) {
					file.delete();
				}
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try {
			openWritableDb();
			String whereClause = USERID + " = ?";
			String[] whereArgs = { userId };
			mDb.delete(TABLE_NAME, whereClause, whereArgs);
		} finally {
			closeDb();
		}
	}
	/**
	 * Filters in memory without touching the database and returns a new list of the entries not
	 * marked read; the input list is left unchanged.
	 */
	public static List<ChatEntity> getNotHasReadChats(List<ChatEntity> list){
		List<ChatEntity> tmplist = new ArrayList<ChatEntity>();
		for(ChatEntity chat : list){
			if(!chat.isHasRead()){
				tmplist.add(chat);
			}
		}
		return tmplist;
	}
	public List<ChatEntity> getChats(String userId,int days){
		
		return getChats(userId,false,days);
	}
	public List<ChatEntity> getNotHasReadChats(String userId,int days){
		
		return getChats(userId,true,days);
	}
	
	public List<ChatEntity> getChats(String userId) {
		Cursor cursor = null;
		List<ChatEntity> chatList = new ArrayList<ChatEntity>();
		try {
			openReadableDb();
			String[] from = new String[] { ID, MSGFLAG, MSGTYPE, DURATION,
					TIME, DATE, HASREAD, STATUS, FILEPATH };
			String selection = USERID + " = ? ";
			String[] selectionArgs = { userId };
			// Ordering by the autoincrement id returns messages in insertion order.
			String orderBy = ID;

			cursor = mDb.query(TABLE_NAME, from, selection, selectionArgs,
					null, null, orderBy);

			// Both paths return the same list, so no match gives an empty list rather than null.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ChatEntity chat = new ChatEntity();
					chat.setId(String.valueOf(cursor.getLong(cursor
							.getColumnIndex(ID))));
					chat.setMsgType(cursor.getString(cursor
							.getColumnIndex(MSGTYPE)));
					chat.setMsgFlag(cursor.getString(cursor
							.getColumnIndex(MSGFLAG)));
					chat.setDuration(cursor.getString(cursor
							.getColumnIndex(DURATION)));

					chat.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
					chat.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
					chat.setDuration(cursor.getString(cursor
							.getColumnIndex(DURATION)));
					chat.setHasRead(cursor.getString(
							cursor.getColumnIndex(HASREAD)).equals("Y"));

					// status is a text column, so it is parsed back; a null or non-numeric value
					// throws NumberFormatException out of the method after finally has closed the
					// cursor and the connection.
					chat.setStatus(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(STATUS))));
					String filepath = cursor.getString(cursor
							.getColumnIndex(FILEPATH));
					chat.setFilePath(filepath);
					chatList.add(chat);
				}
				return chatList;
			}
			return chatList;
		} finally {
			// The cursor is closed before the connection; close accepts the null cursor left when
			// query threw.
			close(cursor);
			closeDb();
		}
	}
	
	/**
	 * Returns the chats dated within the last days days, today being the first. With isNotHasRead
	 * set, only rows whose hasread is exactly 'N' are returned.
	 */
	public List<ChatEntity> getChats(String userId,boolean isNotHasRead,int days) {
		Cursor cursor = null;
		List<ChatEntity> chatList = new ArrayList<ChatEntity>();
		try {
			openReadableDb();
			String[] from = new String[] { ID, MSGFLAG, MSGTYPE, DURATION,
					TIME, DATE, HASREAD, STATUS, FILEPATH };
			// cdate is yyyy-MM-dd text, so the text comparison orders the days.
			String selection = USERID + " = ? and " + DATE + " > ? ";
			if(isNotHasRead){
				// Appended after the placeholders, so selectionArgs still needs only their two
				// values. The trailing space in selection keeps the SQL valid.
				selection += "and "+HASREAD+" = 'N'";
			}
			
			// The user id binds to the first placeholder and the toString of the KDate computed
			// from the current date with -days binds to the second; the strict > leaves out rows
			// dated exactly at that cutoff.
			String[] selectionArgs = { userId,
					Kalendar.getKDateAfterDays(KDate.toKDate(KDate.getCurKDate()), -days).toString() };
			
			String orderBy = ID;

			cursor = mDb.query(TABLE_NAME, from, selection, selectionArgs,
					null, null, orderBy);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ChatEntity chat = new ChatEntity();
					chat.setId(String.valueOf(cursor.getLong(cursor
							.getColumnIndex(ID))));
					chat.setMsgFlag(cursor.getString(cursor
							.getColumnIndex(MSGFLAG)));
					chat.setMsgType(cursor.getString(cursor
							.getColumnIndex(MSGTYPE)));
					chat.setDuration(cursor.getString(cursor
							.getColumnIndex(DURATION)));

					chat.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
					chat.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
					chat.setDuration(cursor.getString(cursor
							.getColumnIndex(DURATION)));
					chat.setHasRead(cursor.getString(
							cursor.getColumnIndex(HASREAD)).equals("Y"));

					chat.setStatus(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(STATUS))));
					String filepath = cursor.getString(cursor
							.getColumnIndex(FILEPATH));
					chat.setFilePath(filepath);
					chatList.add(chat);
				}
				return chatList;
			}
			return chatList;
		} finally {
			close(cursor);
			closeDb();
		}
	}
}
