/*
 * Opens a SQLite database whose schema comes from SQL strings the caller passes in.
 */
package ktc.taxi.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MyDBHelper extends SQLiteOpenHelper
{
	String CreateQuery = "";
	String UpdateQuery = "";

	public MyDBHelper(Context context, String name,int version , String C, String U)
	{
		// A null cursor factory gives the default cursor.
		super(context, name, null, version);
		CreateQuery = C;
		UpdateQuery = U;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CreateQuery);
	}

	// 앱데이터 베이스 변경시 이부분을 사용함으로써 자동으로 변경되게 할수있음
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// UpdateQuery runs first, then CreateQuery rebuilds the schema.
		db.execSQL(UpdateQuery);
		onCreate(db);
	}
}
