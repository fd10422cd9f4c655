package com.evsabex.ismartandroid2.interaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.guogee.ismartandroid2.manager.SceneManager;
import com.guogee.ismartandroid2.model.Room;

import java.util.List;

/**
 * Saves room actions said by voice to a scene, creating the scene when it is missing.
 */
public class AddRoomActionToSceneControl {
	private final Context context;

	public AddRoomActionToSceneControl(Context context) {
		this.context = context;
	}

	/**
	 * append false makes these rooms the scene's room actions; true adds them to those it has.
	 */
	public void saveAction(List<Room> rooms, String sceneName, boolean append) {
		SQLiteDatabase db = SceneManager.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues scene = new ContentValues();
			scene.put("name", sceneName);
			db.insertWithOnConflict("scene", null, scene, SQLiteDatabase.CONFLICT_IGNORE);
			Cursor c = db.rawQuery("SELECT _id FROM scene WHERE name = ?", new String[] { sceneName });
			c.moveToFirst();
			String sceneId = c.getString(0);
			c.close();
			if (!append) {
				db.delete("room_action", "scene_id = ?", new String[] { sceneId });
			}
			for (Room room : rooms) {
				ContentValues action = new ContentValues();
				action.put("scene_id", sceneId);
				action.put("name", room.getName());
				db.insert("room_action", null, action);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
