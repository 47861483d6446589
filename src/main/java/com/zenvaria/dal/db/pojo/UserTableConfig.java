/*
 * Maps User objects to and from the SQLite User table for RapidORM: it issues the CREATE TABLE
 * statement, registers one column config per field, builds a User from a cursor row, and binds
 * field values into prepared statements. Each binder pre-increments the argument index i, so it
 * starts at slot i + 1, and returns the last slot it filled, which lets the next binder continue
 * from there. SQL NULL and Java null are carried through in both directions rather than being
 * turned into defaults.
 */
package com.zenvaria.dal.db.pojo;

import android.database.Cursor;

import com.wangjie.rapidorm.core.config.ColumnConfig;
import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.delegate.database.RapidORMSQLiteDatabaseDelegate;
import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMSQLiteStatementDelegate;

/**
 * Column order is the same in the CREATE TABLE text, in parseAllConfigs(), in parseFromCursor() and in the binders below:
 * token, nickname, logo, vtype, desc, vetime, trained, bgpic, expiredTipCount, tipspic.
 */
public class UserTableConfig extends TableConfig<User> {

	public UserTableConfig() {
		super(User.class);
	}
	
	/** User 表 - token 列名 */
	public static final String TOKEN_COLUMN = "user_token";

	/** User 表 - nickname 列名 */
	public static final String NICKNAME_COLUMN = "nickname";

	/** User 表 - logo 列名 */
	public static final String LOGO_COLUMN = "logo";

	/** User 表 - vtype 列名 */
	public static final String VTYPE_COLUMN = "vtype";

	/** User 表 - desc 列名 */
	public static final String DESC_COLUMN = "desc";

	/** User 表 - vetime 列名 */
	public static final String VETIME_COLUMN = "vetime";

	/** User 表 - trained 列名 */
	public static final String TRAINED_COLUMN = "trained";

	/** User 表 - bgpic 列名 */
	public static final String BGPIC_COLUMN = "bgpic";

	/** User 表 - expiredTipCount 列名 */
	public static final String EXPIRED_TIP_COUNT_COLUMN = "expiredTipCount";

	/** User 表 - tipspic 列名 */
	public static final String TIPSPIC_COLUMN = "tipspic";

	
	
	/**
	 * Backticks quote every identifier, which matters for `desc`, an SQL keyword. With ifNotExists
	 * true the statement gains IF NOT EXISTS, so running it against an existing table does not
	 * fail. Each declared type must agree with the type string given to buildColumnConfig.
	 */
	@Override
	public void createTable(RapidORMSQLiteDatabaseDelegate database, boolean ifNotExists) throws Exception {
		database.execSQL(
		"CREATE TABLE " + (ifNotExists?"IF NOT EXISTS ":"") + "`User` ( \n"+
				"`user_token` TEXT PRIMARY KEY ,\n"+
"`nickname` TEXT,\n"+
"`logo` TEXT,\n"+
"`vtype` INTEGER,\n"+
"`desc` TEXT,\n"+
"`vetime` TEXT,\n"+
"`trained` INTEGER,\n"+
"`bgpic` TEXT,\n"+
"`expiredTipCount` INTEGER,\n"+
"`tipspic` TEXT);");
	}

	/**
	 * Map allFieldColumnConfigMapper is keyed by Java field name, not column name, so "token" maps to the user_token
	 * column. Only the token config goes into pkColumnConfigs and has primaryKey true. Every other column
	 * goes into noPkColumnConfigs.
	 */
	@Override
	protected void parseAllConfigs() {
		// tableName must equal the name created in createTable().
		tableName = "User";
		// The eighth flag is true only for this config, marking the primary key; the column name
		// comes from TOKEN_COLUMN, "user_token", not from the field name.
		ColumnConfig c_tokenTableColumnConfig = buildColumnConfig(TOKEN_COLUMN, false, false, "", false, false, false, true, "TEXT");
		allColumnConfigs.add(c_tokenTableColumnConfig);
		allFieldColumnConfigMapper.put("token",c_tokenTableColumnConfig);
		pkColumnConfigs.add(c_tokenTableColumnConfig);
		ColumnConfig c_nicknameTableColumnConfig = buildColumnConfig(NICKNAME_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_nicknameTableColumnConfig);
		allFieldColumnConfigMapper.put("nickname",c_nicknameTableColumnConfig);

		noPkColumnConfigs.add(c_nicknameTableColumnConfig);
		ColumnConfig c_logoTableColumnConfig = buildColumnConfig(LOGO_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_logoTableColumnConfig);
		allFieldColumnConfigMapper.put("logo",c_logoTableColumnConfig);

		noPkColumnConfigs.add(c_logoTableColumnConfig);
		ColumnConfig c_vtypeTableColumnConfig = buildColumnConfig(VTYPE_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		allColumnConfigs.add(c_vtypeTableColumnConfig);
		allFieldColumnConfigMapper.put("vtype",c_vtypeTableColumnConfig);

		noPkColumnConfigs.add(c_vtypeTableColumnConfig);
		ColumnConfig c_descTableColumnConfig = buildColumnConfig(DESC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_descTableColumnConfig);
		allFieldColumnConfigMapper.put("desc",c_descTableColumnConfig);

		noPkColumnConfigs.add(c_descTableColumnConfig);
		ColumnConfig c_vetimeTableColumnConfig = buildColumnConfig(VETIME_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_vetimeTableColumnConfig);
		allFieldColumnConfigMapper.put("vetime",c_vetimeTableColumnConfig);

		noPkColumnConfigs.add(c_vetimeTableColumnConfig);
		ColumnConfig c_trainedTableColumnConfig = buildColumnConfig(TRAINED_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		allColumnConfigs.add(c_trainedTableColumnConfig);
		allFieldColumnConfigMapper.put("trained",c_trainedTableColumnConfig);

		noPkColumnConfigs.add(c_trainedTableColumnConfig);
		ColumnConfig c_bgpicTableColumnConfig = buildColumnConfig(BGPIC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_bgpicTableColumnConfig);
		allFieldColumnConfigMapper.put("bgpic",c_bgpicTableColumnConfig);

		noPkColumnConfigs.add(c_bgpicTableColumnConfig);
		ColumnConfig c_expiredTopCountTableColumnConfig = buildColumnConfig(EXPIRED_TIP_COUNT_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		allColumnConfigs.add(c_expiredTopCountTableColumnConfig);
		allFieldColumnConfigMapper.put("expiredTipCount",c_expiredTopCountTableColumnConfig);

		noPkColumnConfigs.add(c_expiredTopCountTableColumnConfig);
		ColumnConfig c_expiredTopPicTableColumnConfig = buildColumnConfig(TIPSPIC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		allColumnConfigs.add(c_expiredTopPicTableColumnConfig);
		allFieldColumnConfigMapper.put("tipspic",c_expiredTopPicTableColumnConfig);

		noPkColumnConfigs.add(c_expiredTopPicTableColumnConfig);
	}

	@Override
    public User parseFromCursor(Cursor cursor) {
		// Starts from the no-arg constructor, so any field whose column is not read stays null.
		// getColumnIndex returns -1 when the result set lacks that column, and that field is then
		// skipped, so a query selecting only some columns still yields a User.
		User entity = new User();
        int index;
        
		index =     cursor.getColumnIndex(TOKEN_COLUMN);
		if(-1!=index) {
			// isNull is checked first so a stored NULL comes back as null instead of a value read
			// from the cursor.
			entity.setToken(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(NICKNAME_COLUMN);
		if(-1!=index) {
			entity.setNickname(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(LOGO_COLUMN);
		if(-1!=index) {
			entity.setLogo(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(VTYPE_COLUMN);
		if(-1!=index) {
			// Without the isNull check, getInt would report a NULL vtype as 0, and a later save
			// would store 0 in place of NULL.
			entity.setVtype(cursor.isNull(index) ? null : cursor.getInt(index));
		}
		index =     cursor.getColumnIndex(DESC_COLUMN);
		if(-1!=index) {
			entity.setDesc(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(VETIME_COLUMN);
		if(-1!=index) {
			entity.setVetime(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(TRAINED_COLUMN);
		if(-1!=index) {
			entity.setTrained(cursor.isNull(index) ? null : cursor.getInt(index));
		}
		index =     cursor.getColumnIndex(BGPIC_COLUMN);
		if(-1!=index) {
			entity.setBgpic(cursor.isNull(index) ? null : cursor.getString(index));
		}
		index =     cursor.getColumnIndex(EXPIRED_TIP_COUNT_COLUMN);
		if(-1!=index) {
			entity.setExpiredTipCount(cursor.isNull(index) ? null : cursor.getInt(index));
		}
		index =     cursor.getColumnIndex(TIPSPIC_COLUMN);
		if(-1!=index) {
			entity.setTipspic(cursor.isNull(index) ? null : cursor.getString(index));
		}

	    return entity;
    }
	
	/**
	 * Binds all ten columns, token first. With i = 0 it fills slots 1 to 10 and returns 10.
	 */
	@Override
	public int bindInsertArgs(User elem, RapidORMSQLiteStatementDelegate statement, int i) {
		
		// A null value is bound as SQL NULL, so reading the row back yields null again.
		if (elem.getToken() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getToken());
		}
		if (elem.getNickname() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getNickname());
		}
		if (elem.getLogo() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getLogo());
		}
		// Reads the vtype field directly rather than getVtype(), which would turn null into 0;
		// this keeps NULL in the table. trained below is handled the same way.
		if (elem.vtype == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindLong(++i, elem.vtype);
		}
		if (elem.getDesc() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getDesc());
		}
		if (elem.getVetime() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getVetime());
		}
		if (elem.trained == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindLong(++i, elem.trained);
		}
		if (elem.getBgpic() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getBgpic());
		}
		if (elem.getExpiredTipCount() == null) {
		    statement.bindNull(++i);
		} else {
		    // The Integer is unboxed and widened to long for bindLong; the null check above keeps
		    // unboxing from failing.
		    statement.bindLong(++i, elem.getExpiredTipCount());
		}
		if (elem.getTipspic() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getTipspic());
		}
		

		// The returned value is the input index plus ten.
		return i;
	}

	/**
	 * Binds the nine non-token columns, in the same order as bindInsertArgs(). With i = 0 it fills 1..9 and
	 * returns 9.
	 */
	@Override
	public int bindUpdateArgs(User elem, RapidORMSQLiteStatementDelegate statement, int i) {
		
		if (elem.getNickname() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getNickname());
		}
		if (elem.getLogo() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getLogo());
		}
		// Direct field access again, so a null vtype stays NULL on update instead of becoming 0.
		if (elem.vtype == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindLong(++i, elem.vtype);
		}
		if (elem.getDesc() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getDesc());
		}
		if (elem.getVetime() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getVetime());
		}
		if (elem.trained == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindLong(++i, elem.trained);
		}
		if (elem.getBgpic() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getBgpic());
		}
		if (elem.getExpiredTipCount() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindLong(++i, elem.getExpiredTipCount());
		}
		if (elem.getTipspic() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getTipspic());
		}
		

		return i;
	}

	/**
	 * Binds only the token, one slot. Given i = 9, as bindUpdateArgs returns when started from 0,
	 * it fills slot 10 and returns 10.
	 */
	@Override
	public int bindPkArgs(User elem, RapidORMSQLiteStatementDelegate statement, int i) {
		
		// A null token is bound as NULL; in SQL a comparison with NULL is never true, so a
		// statement matching on this key finds no row.
		if (elem.getToken() == null) {
		    statement.bindNull(++i);
		} else {
		    statement.bindString(++i, elem.getToken());
		}
		

		return i;
	}

	
}
