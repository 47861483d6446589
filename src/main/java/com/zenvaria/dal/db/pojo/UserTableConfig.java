package com.zenvaria.dal.db.pojo;

import android.database.Cursor;

import binding.BindingStatement;

import com.wangjie.rapidorm.core.config.a_2;
import com.wangjie.rapidorm.core.config.b_2;

/**
 * Column order is the same in the CREATE TABLE text, in u(), in v() and in the binders below:
 * token, nickname, logo, vtype, desc, vetime, trained, bgpic, expiredTipCount, tipspic.
 */
public class UserTableConfig extends b_2<User> {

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
	 * With ifNotExists the statement runs without error when the table already exists. Names are
	 * backquoted because desc is also an SQL keyword.
	 */
	@Override
	public void f(com.wangjie.rapidorm.core.delegate.database.b_2 database, boolean ifNotExists) throws Exception {
		database.e(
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
	 * Map d is keyed by Java field name, not column name, so "token" maps to the user_token
	 * column. Only the token config goes into e and has the last flag true. Every other column
	 * goes into f.
	 */
	@Override
	protected void u() {
		a = "User";
		a_2 c_tokenTableColumnConfig = e(TOKEN_COLUMN, false, false, "", false, false, false, true, "TEXT");
		c.add(c_tokenTableColumnConfig);
		d.put("token",c_tokenTableColumnConfig);
		e.add(c_tokenTableColumnConfig);
		a_2 c_nicknameTableColumnConfig = e(NICKNAME_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_nicknameTableColumnConfig);
		d.put("nickname",c_nicknameTableColumnConfig);

		f.add(c_nicknameTableColumnConfig);
		a_2 c_logoTableColumnConfig = e(LOGO_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_logoTableColumnConfig);
		d.put("logo",c_logoTableColumnConfig);

		f.add(c_logoTableColumnConfig);
		a_2 c_vtypeTableColumnConfig = e(VTYPE_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		c.add(c_vtypeTableColumnConfig);
		d.put("vtype",c_vtypeTableColumnConfig);

		f.add(c_vtypeTableColumnConfig);
		a_2 c_descTableColumnConfig = e(DESC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_descTableColumnConfig);
		d.put("desc",c_descTableColumnConfig);

		f.add(c_descTableColumnConfig);
		a_2 c_vetimeTableColumnConfig = e(VETIME_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_vetimeTableColumnConfig);
		d.put("vetime",c_vetimeTableColumnConfig);

		f.add(c_vetimeTableColumnConfig);
		a_2 c_trainedTableColumnConfig = e(TRAINED_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		c.add(c_trainedTableColumnConfig);
		d.put("trained",c_trainedTableColumnConfig);

		f.add(c_trainedTableColumnConfig);
		a_2 c_bgpicTableColumnConfig = e(BGPIC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_bgpicTableColumnConfig);
		d.put("bgpic",c_bgpicTableColumnConfig);

		f.add(c_bgpicTableColumnConfig);
		a_2 c_expiredTopCountTableColumnConfig = e(EXPIRED_TIP_COUNT_COLUMN, false, false, "", false, false, false, false, "INTEGER");
		c.add(c_expiredTopCountTableColumnConfig);
		d.put("expiredTipCount",c_expiredTopCountTableColumnConfig);

		f.add(c_expiredTopCountTableColumnConfig);
		a_2 c_expiredTopPicTableColumnConfig = e(TIPSPIC_COLUMN, false, false, "", false, false, false, false, "TEXT");
		c.add(c_expiredTopPicTableColumnConfig);
		d.put("tipspic",c_expiredTopPicTableColumnConfig);

		f.add(c_expiredTopPicTableColumnConfig);
	}

	/**
	 * A column absent from the cursor (index -1) is skipped and its field stays null. The isNull
	 * checks keep SQL NULL as null rather than a value read by getInt or getString.
	 */
	@Override
    public User v(Cursor cursor) {
		User entity = new User();
        int index;
        
		index =     cursor.getColumnIndex(TOKEN_COLUMN);
		if(-1!=index) {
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
	 * Binds all ten columns at positions i+1 through i+10 and returns the last one used. With i =
	 * 0 it fills 1..10 and returns 10.
	 */
	@Override
	public int b(User elem, BindingStatement statement, int i) {
		
		if (elem.getToken() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getToken());
		}
		if (elem.getNickname() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getNickname());
		}
		if (elem.getLogo() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getLogo());
		}
		// Reads the field rather than getVtype(), which would turn null into 0 and store 0 instead
		// of NULL. The same applies to trained.
		if (elem.vtype == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.vtype);
		}
		if (elem.getDesc() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getDesc());
		}
		if (elem.getVetime() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getVetime());
		}
		if (elem.trained == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.trained);
		}
		if (elem.getBgpic() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getBgpic());
		}
		if (elem.getExpiredTipCount() == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.getExpiredTipCount());
		}
		if (elem.getTipspic() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getTipspic());
		}
		

		return i;
	}

	/**
	 * Binds the nine non-token columns, in the same order as b(). With i = 0 it fills 1..9 and
	 * returns 9.
	 */
	@Override
	public int d(User elem, BindingStatement statement, int i) {
		
		if (elem.getNickname() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getNickname());
		}
		if (elem.getLogo() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getLogo());
		}
		if (elem.vtype == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.vtype);
		}
		if (elem.getDesc() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getDesc());
		}
		if (elem.getVetime() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getVetime());
		}
		if (elem.trained == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.trained);
		}
		if (elem.getBgpic() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getBgpic());
		}
		if (elem.getExpiredTipCount() == null) {
		    statement.e(++i);
		} else {
		    statement.d(++i, elem.getExpiredTipCount());
		}
		if (elem.getTipspic() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getTipspic());
		}
		

		return i;
	}

	/**
	 * Binds only the token at position i+1. With i = 0 it returns 1.
	 */
	@Override
	public int c(User elem, BindingStatement statement, int i) {
		
		if (elem.getToken() == null) {
		    statement.e(++i);
		} else {
		    statement.f(++i, elem.getToken());
		}
		

		return i;
	}

	
}
