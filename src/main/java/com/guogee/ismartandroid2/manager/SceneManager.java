/*
 * Shares one SQLiteOpenHelper over scenes.db, which holds a scene table with unique names and a
 * room_action table linked to it by scene_id. It rebuilds Scene objects, with their Room lists,
 * from a single joined query.
 */
package com.guogee.ismartandroid2.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.guogee.ismartandroid2.model.Room;
import com.guogee.ismartandroid2.model.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved scenes and their room actions, kept in the SQLite database scenes.db.
 */
public class SceneManager extends SQLiteOpenHelper {
	private static SceneManager instance;
	private final Context context;

	private SceneManager(Context context) {
		super(context, "scenes.db", null, 1);
		this.context = context;
	}

	public static synchronized SceneManager getInstance(Context context) {
		// A new helper replaces the old one whenever a different application context is passed.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new SceneManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE scene (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
		db.execSQL("CREATE TABLE room_action (_id INTEGER PRIMARY KEY AUTOINCREMENT, scene_id INTEGER NOT NULL, name TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Scene> getScenes() {
		List<Scene> scenes = new ArrayList<Scene>();
		// LEFT JOIN keeps a scene with no actions as one row with a null action; ordering by scene
		// id and then action id keeps each scene's rows together, in insertion order.
		Cursor c = getReadableDatabase().rawQuery("SELECT s.name, r.name FROM scene s LEFT JOIN room_action r ON r.scene_id = s._id ORDER BY s._id, r._id", null);
		try {
			while (c.moveToNext()) {
				// Names are unique, so a name that differs from the previous row's marks the start
				// of the next scene.
				if (scenes.isEmpty() || !scenes.get(scenes.size() - 1).getName().equals(c.getString(0))) {
					scenes.add(new Scene(c.getString(0)));
				}
				if (!c.isNull(1)) {
					scenes.get(scenes.size() - 1).getRooms().add(new Room(c.getString(1)));
				}
			}
		} finally {
			c.close();
		}
		return scenes;
	}
}
