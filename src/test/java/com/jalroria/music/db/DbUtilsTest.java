/*
 * Checks the local database through the DbUtils instance that MusicApplication holds, covering
 * save, saveAll, findFirst, findAll, update and dropTable with WhereBuilder conditions. The tests
 * share that instance, and a table is created on first save and created again after a drop.
 * tearDown clears the static member id that one test sets.
 */
package com.jalroria.music.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.BoxSetting;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.bean.Member;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.exception.DbException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The local database, as MusicApplication makes it (jdmusic.db, version 2). */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {
	private DbUtils db;

	@Before
	public void setUp() {
		db = MusicApplication.dbUtils;
		MusicApplication.initLocalFileMusic(); // as the start does: onTerminate releases its player at teardown
	}

	@After
	public void tearDown() {
		// memberID is a static field on MusicApplication, so a value left here would be seen by
		// the next test class.
		MusicApplication.memberID = null;
	}

	@Test
	public void loginSavesTheMemberAndMyInfoReadsItBack() throws Exception {
		Member member = new Gson().fromJson("{\"MemberID\":\"m-7\",\"TrueName\":\"Ann\","
				+ "\"BindMobile\":\"13800000000\",\"Enable\":true,\"OperateVer\":3}", Member.class);
		db.save(member);
		MusicApplication.memberID = "m-7";
		Member read = db.findFirst(Member.class, WhereBuilder.b("memberID", "=", MusicApplication.memberID));
		assertEquals("Ann", read.getTrueName());
		assertEquals("13800000000", read.getBindMobile());
		assertEquals(Boolean.TRUE, read.getEnable());
		assertEquals(3, read.getOperateVer());
		// Shows that save issued an INSERT and that DbUtils logs its SQL under the DbUtils tag.
		assertTrue(ShadowLog.getLogsForTag("DbUtils").toString().contains("INSERT INTO"));
	}

	@Test
	public void readingBeforeSaveOrAfterDropGivesNothing() throws Exception {
		// No table exists yet, so reads give null or an empty ArrayList, and update and dropTable
		// on the missing table do not throw.
		assertNull(db.findFirst(BoxSetting.class));
		assertNull(db.findFirst(Member.class, WhereBuilder.b("memberID", "=", "m-1")));
		List<LeaveMessageEntity> none = db.findAll(LeaveMessageEntity.class);
		assertTrue(none instanceof ArrayList && none.isEmpty());
		db.update(new LeaveMessageEntity(), WhereBuilder.b("leaveMessageId", "=", "L1"), "cont");
		db.dropTable(Member.class);

		BoxSetting setting = new BoxSetting();
		setting.setId("b1");
		db.save(setting);
		assertNotNull(db.findFirst(BoxSetting.class));
		// A dropped table reads as empty, and the next save creates it again.
		db.dropTable(BoxSetting.class);
		assertNull(db.findFirst(BoxSetting.class));
		db.save(setting);
		assertEquals("b1", db.findFirst(BoxSetting.class).getId());
	}

	@Test
	public void whereMatchesColumnsInAnyCaseAndTakesValuesAsParameters() throws Exception {
		db.save(member("m-1", "O'Hara", false));
		db.save(member("m-2", "Bo", true));
		assertEquals("m-2", db.findFirst(Member.class, WhereBuilder.b("memberID", "=", "m-2")).getMemberID());
		// Column names match in any case, and a value with a quote still finds its row because
		// values are passed as parameters.
		assertEquals("m-1", db.findFirst(Member.class, WhereBuilder.b("TRUENAME", "=", "O'Hara")).getMemberID());
		assertEquals("m-2", db.findFirst(Member.class, WhereBuilder.b("enable", "=", true)).getMemberID());
		// A null value matches no row, and an unknown column throws DbException.
		assertNull(db.findFirst(Member.class, WhereBuilder.b("memberID", "=", null)));
		try {
			db.findFirst(Member.class, WhereBuilder.b("nosuch", "=", "x"));
			fail();
		} catch (DbException expected) {
		}
	}

	@Test
	public void feedbackIsSavedAllTogetherAndReadBackInOrder() throws Exception {
		List<LeaveMessageEntity> list = new ArrayList<LeaveMessageEntity>();
		list.add(message("L1", "hello", null));
		list.add(message("L2", "again", "thanks"));
		db.saveAll(list);
		ArrayList<LeaveMessageEntity> read = (ArrayList<LeaveMessageEntity>) db.findAll(LeaveMessageEntity.class);
		assertEquals(2, read.size());
		// Ids are assigned 1 and 2 in insert order, and findAll returns rows in that order.
		assertEquals(1, read.get(0).getId());
		assertEquals("hello", read.get(0).getCont());
		assertNull(read.get(0).getAnswerCont());
		assertEquals(2, read.get(1).getId());
		assertEquals("thanks", read.get(1).getAnswerCont());

		db.dropTable(LeaveMessageEntity.class);
		db.saveAll(list.subList(1, 2));
		read = (ArrayList<LeaveMessageEntity>) db.findAll(LeaveMessageEntity.class);
		assertEquals(1, read.size());
		assertEquals("L2", read.get(0).getLeaveMessageID());
	}

	@Test
	public void updateWritesOnlyTheNamedColumnsOfTheChosenRows() throws Exception {
		LeaveMessageEntity first = message("L1", "a", "x");
		db.save(first);
		db.save(message("L2", "b", null));
		first.setCont("changed");
		first.setAnswerCont("not written");
		// Only the cont column is written, so the changed answerCont on the object stays "x" in
		// the row.
		db.update(first, WhereBuilder.b("leaveMessageId", "=", "L1"), "cont");
		List<LeaveMessageEntity> read = db.findAll(LeaveMessageEntity.class);
		assertEquals("changed", read.get(0).getCont());
		assertEquals("x", read.get(0).getAnswerCont());
		assertEquals("b", read.get(1).getCont());
		try {
			// clientStatus is not a column of the table, so update throws DbException.
			db.update(first, WhereBuilder.b("leaveMessageId", "=", "L1"), "clientStatus");
			fail();
		} catch (DbException expected) {
		}
	}

	@Test
	public void booleanIntAndNullColumnsComeBackAsSaved() throws Exception {
		BoxSetting setting = new BoxSetting();
		setting.setLine1(true);
		setting.setLine2(false);
		setting.setIconAlineType(2);
		setting.setNote1("n");
		db.save(setting);
		BoxSetting read = db.findFirst(BoxSetting.class);
		assertEquals(Boolean.TRUE, read.getLine1());
		assertEquals(Boolean.FALSE, read.getLine2());
		// Unset Boolean and String fields come back as null, and the id stays null because it was
		// never set.
		assertNull(read.getLine3());
		assertEquals(2, read.getIconAlineType());
		assertEquals("n", read.getNote1());
		assertNull(read.getNote2());
		assertNull(read.getId());
	}

	private static Member member(String id, String name, boolean enable) {
		Member member = new Member();
		member.setMemberID(id);
		member.setTrueName(name);
		member.setEnable(enable);
		return member;
	}

	private static LeaveMessageEntity message(String id, String cont, String answer) {
		LeaveMessageEntity message = new LeaveMessageEntity();
		message.setLeaveMessageID(id);
		message.setCont(cont);
		message.setAnswerCont(answer);
		return message;
	}
}
