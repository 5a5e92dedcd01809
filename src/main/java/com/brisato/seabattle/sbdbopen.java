/*
 * Opens the SQLite file sbdb.db at version 1 and defines two tables, one for game settings and one
 * for game values, with every column declared INTEGER. The column-name constants are public so
 * that other code can query by them. onCreate builds both tables, and onUpgrade drops and rebuilds
 * them, discarding their rows. MainActivity also calls onUpgrade directly when loading settings
 * fails.
 */
package com.brisato.seabattle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sbdbopen extends SQLiteOpenHelper {
        public static final String DATABASE_NAME="sbdb.db";
        /**
         * Raising this number makes the helper call onUpgrade on an existing database, which drops
         * both tables.
         */
        public static final int DATABASE_VERSION=1;
        public static final String TABLE_SETTINGS="settings";
//settings        
        //общие
public static final String SOUND="sound", VIBRATE="vibrate", GRAVITY="gravity", LANDSCAPE="landscape", 
FULLSCREEN="fullscreen", SEEKBARUNIT="sbunit", SEEKBARCONTROL="sbcontrol", SEEKBARARMOR="sbarmor", 
SEEKBARPOWER="sbpower",CAREER="career",STARTGAME="startgame",SEEKBARGAME="sbgame",
SEEKBARSPEEDGAME="sbspeedgame";
     
    
public static final String TABLE_VALUES="tvalues";
/**
 * LEVEL$PLUS and LEVEL$MINUS carry the $ only in the Java name; the columns are levelplus and
 * levelminus.
 */
public static final String SUBCOUNT="subcount",DOLLCOUNT="dollcount",LEVELTORPS="leveltorps",
LEVELMINES="levelmines",LEVELSUBS="levelsubs",LEVELSHIPS="levelships",LEVEL$PLUS="levelplus",LEVEL$MINUS="levelminus",BONUS="bonus",
BONUSMAX="bonusmax",LEVEL="level",LEVELTIME="leveltime";

public sbdbopen(Context context) {
        	
        	super(context,DATABASE_NAME,null,DATABASE_VERSION);
        	
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// A failed CREATE is thrown on, so the open fails and the version stays unset.
        	try{
        	// The statement is built by concatenation, with a comma after every column except the
        	// last.
        	String CREATE_SETTINGS_TABLE="CREATE TABLE "+TABLE_SETTINGS
        		+"("
        		
             //настройки Activity        	    
        	  + SOUND + " INTEGER,"
        	  + VIBRATE + " INTEGER," + GRAVITY + " INTEGER,"
        	  + LANDSCAPE + " INTEGER,"
        	  + FULLSCREEN +" INTEGER,"
        	  + SEEKBARUNIT + " INTEGER,"+SEEKBARCONTROL+" INTEGER,"+SEEKBARARMOR+" INTEGER,"
        	  +SEEKBARPOWER+" INTEGER,"
        	  +CAREER+" INTEGER,"
        	  +STARTGAME+" INTEGER,"
        	  +SEEKBARGAME+" INTEGER,"
        	  +SEEKBARSPEEDGAME+" INTEGER"        	    
        	  +")";
        	
        	db.execSQL(CREATE_SETTINGS_TABLE);    
        	
        	String CREATE_VALUES_TABLE="CREATE TABLE "+TABLE_VALUES
        		+"("
        		+SUBCOUNT+" INTEGER,"
        		+DOLLCOUNT+" INTEGER,"
        		+LEVELTORPS+" INTEGER,"
        		+LEVELMINES+" INTEGER,"
        		+LEVELSUBS+" INTEGER,"
        		+LEVELSHIPS+" INTEGER,"
        		+LEVEL$PLUS+" INTEGER,"
        		+LEVEL$MINUS+" INTEGER,"
        		+BONUS+" INTEGER,"
        		+BONUSMAX+" INTEGER,"
        		+LEVEL+" INTEGER,"
        		+LEVELTIME+" INTEGER"        		        	    
        		+")" ;
        	
        	db.execSQL(CREATE_VALUES_TABLE);
        	}catch (Exception e)
        	{throw e;}
		}
        
    
@Override
public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
// Any failure is swallowed, including one rethrown by onCreate, so the caller never learns whether
// the rebuild worked.
try{
db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETTINGS);        	
db.execSQL("DROP TABLE IF EXISTS "+TABLE_VALUES);
// Rebuilds both tables empty, so all stored settings and values are lost.
onCreate(db);        
}catch (Exception e){}

}   	    
        
        
}
