/*
 * Exercises LdapDao against one in-memory directory on the primary port. The directory is started
 * once for the class and reloaded from the stub LDIF before every test, so entries added by one
 * test never reach the next. Each test calls LdapDao.getInstance() anew and uses the static
 * credential checks, as callers do. It then reads the server directly to confirm entries,
 * attributes and kaiin or gakkou group membership.
 */
package jp.fenmelix.correct.ldap;

import static jp.fenmelix.correct.ldap.LocalDirectory.GAKKOU;
import static jp.fenmelix.correct.ldap.LocalDirectory.KAIIN;
import static jp.fenmelix.correct.ldap.LocalDirectory.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

/**
 * LdapDaoを呼び出し側と同じく getInstance() と静的メソッドで試す。
 */
public class LdapDaoTest {

	/**
	 * Container under which both ordinary and school members are expected; dn() appends it.
	 */
	private static final String PEOPLE = "ou=people,ou=webid,o=sundai,c=jp";

	private static InMemoryDirectoryServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startDirectory() throws Exception {
		server = LocalDirectory.start("LDAP_PORT_PRIMARY");
	}

	@AfterClass
	public static void stopDirectory() throws Exception {
		// Closes the instance before the server it talks to is shut down.
		LdapDao.getInstance().close();
		server.shutDown(true);
	}

	@Before
	public void resetDirectory() throws Exception {
		// The true flag clears every entry before importing, so adds, renames and group changes
		// from the previous test are wiped.
		server.importFromLDIF(true, LocalDirectory.LDIF);
	}

	private static String dn(String uid) {
		// Joins the uid without escaping, so it only builds the right DN for ids without DN
		// special characters; idWithDnSpecialCharacter writes its escaped DN by hand.
		return "uid=" + uid + "," + PEOPLE;
	}

	private static boolean inGroup(String dn, String group) throws Exception {
		// The group entry must exist in the stub data, since getEntry returns null for a missing
		// DN.
		return server.getEntry(group).hasAttributeValue("member", dn);
	}

	@Test
	public void addCreatesEntryInItsGroup() throws Exception {
		LdapDao.getInstance().add(member("taro", "pw"));
		LdapDao.getInstance().addSchoolMember(member("school", "spw"));

		Entry entry = server.getEntry(dn("taro"));
		assertEquals("taro", entry.getAttributeValue("cn"));
		assertEquals("taro", entry.getAttributeValue("uid"));
		// member() never sets sn or givenName, so these fixed values must come from LdapDao.add
		// itself.
		assertEquals("bind", entry.getAttributeValue("sn"));
		assertEquals("satt", entry.getAttributeValue("givenName"));
		assertEquals("pw", entry.getAttributeValue("userPassword"));
		assertTrue(entry.hasObjectClass("inetOrgPerson"));
		assertTrue(inGroup(dn("taro"), KAIIN));
		assertFalse(inGroup(dn("taro"), GAKKOU));

		assertEquals("spw", server.getEntry(dn("school")).getAttributeValue("userPassword"));
		assertTrue(inGroup(dn("school"), GAKKOU));
		assertFalse(inGroup(dn("school"), KAIIN));
	}

	@Test
	public void isCredentialsChecksPassword() throws Exception {
		LdapDao.getInstance().add(member("taro", "pw"));
		LdapDao.getInstance().addSchoolMember(member("school", "spw"));

		assertTrue(LdapDao.isCredentials("taro", "pw"));
		assertFalse(LdapDao.isCredentials("taro", "wrong"));
		assertFalse(LdapDao.isCredentials("nobody", "pw"));
		assertTrue(LdapDao.isCredentialsSchoolMember("school", "spw"));
		assertFalse(LdapDao.isCredentialsSchoolMember("school", "wrong"));
	}

	@Test
	public void settingsLoadFromFolderWithSpace() throws Exception {
		// The space in the folder name puts an escaped space into the folder URL, testing that
		// LdapDao still finds ldap.properties there.
		File conf = folder.newFolder("conf dir");
		Files.copy(LdapDaoTest.class.getResourceAsStream("/ldap.properties"), new File(conf, "ldap.properties").toPath());
		// A null parent leaves only the bootstrap loader, so this loader defines a second LdapDao
		// class with its own static state. That class sees the copied ldap.properties first, plus
		// the LdapDao and commons-lang jars for its code.
		URLClassLoader loader = new URLClassLoader(new URL[] { conf.toURI().toURL(),
				LdapDao.class.getProtectionDomain().getCodeSource().getLocation(),
				StringUtils.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		Method isCredentials = loader.loadClass(LdapDao.class.getName()).getMethod("isCredentials", String.class, String.class);
		// The entry goes in through the normal class; the isolated class must then reach the same
		// server and accept the password.
		LdapDao.getInstance().add(member("taro", "pw"));
		assertEquals(true, isCredentials.invoke(null, "taro", "pw"));
		loader.close();
	}

	@Test
	public void modifyPasswordReplacesOldOne() throws Exception {
		Member taro = member("taro", "pw");
		Member school = member("school", "spw");
		LdapDao.getInstance().add(taro);
		LdapDao.getInstance().addSchoolMember(school);

		// Both calls take the Member still holding the old password and pass the new one
		// separately.
		LdapDao.getInstance().modifyPassword(taro, "new");
		LdapDao.getInstance().modifySchoolMemberPassword(school, "snew");

		assertTrue(LdapDao.isCredentials("taro", "new"));
		assertFalse(LdapDao.isCredentials("taro", "pw"));
		assertTrue(LdapDao.isCredentialsSchoolMember("school", "snew"));
		assertFalse(LdapDao.isCredentialsSchoolMember("school", "spw"));
	}

	@Test
	public void modifyUseridMovesEntryAndGroup() throws Exception {
		LdapDao.getInstance().add(member("taro", "pw"));
		LdapDao.getInstance().addSchoolMember(member("school", "spw"));

		// A fresh Member with the old id identifies the entry to rename; afterwards the old DN
		// must be gone and group membership must follow the new DN.
		LdapDao.getInstance().modifyUserid(member("taro", "pw"), "jiro");
		LdapDao.getInstance().modifySchoolMemberUserid(member("school", "spw"), "school2");

		assertTrue(LdapDao.isCredentials("jiro", "pw"));
		assertNull(server.getEntry(dn("taro")));
		assertTrue(inGroup(dn("jiro"), KAIIN));
		assertFalse(inGroup(dn("taro"), KAIIN));
		assertTrue(LdapDao.isCredentialsSchoolMember("school2", "spw"));
		assertNull(server.getEntry(dn("school")));
		assertTrue(inGroup(dn("school2"), GAKKOU));
		assertFalse(inGroup(dn("school"), GAKKOU));
	}

	@Test
	public void deleteRemovesEntryAndMembership() throws Exception {
		LdapDao.getInstance().add(member("taro", "pw"));
		LdapDao.getInstance().addSchoolMember(member("school", "spw"));

		LdapDao.getInstance().delete(member("taro", "pw"));
		LdapDao.getInstance().deleteSchoolMember(member("school", "spw"));

		assertNull(server.getEntry(dn("taro")));
		assertFalse(inGroup(dn("taro"), KAIIN));
		assertNull(server.getEntry(dn("school")));
		assertFalse(inGroup(dn("school"), GAKKOU));
	}

	@Test
	public void existsUserMatchesTheWholeIdOnly() throws Exception {
		LdapDao.getInstance().add(member("abc", "pw"));
		LdapDao.getInstance().addSchoolMember(member("school", "spw"));

		LdapDao dao = LdapDao.getInstance();
		assertTrue(dao.existsUser("abc"));
		assertFalse(dao.existsUser("nobody"));
		// The asterisk must be matched literally, not as a filter wildcard, so "a*" does not find
		// "abc".
		assertFalse(dao.existsUser("a*"));
		assertTrue(dao.existsSchoolUser("school"));
		assertFalse(dao.existsSchoolUser("nobody"));
		assertFalse(dao.existsSchoolUser("s*"));
	}

	@Test
	public void searchUserReturnsAttributes() throws Exception {
		LdapDao.getInstance().add(member("taro", "pw"));
		List<Map<String, List<String>>> found = LdapDao.getInstance().searchUser();
		assertEquals(1, found.size());
		assertEquals(Arrays.asList("taro"), found.get(0).get("uid"));
		assertEquals(Arrays.asList("bind"), found.get(0).get("sn"));
		// Attribute names come back lower-cased, as the key userpassword shows, and each value is
		// a list.
		assertEquals(Arrays.asList("pw"), found.get(0).get("userpassword"));

		LdapDao.getInstance().addSchoolMember(member("school", "spw"));
		HashSet<String> uids = new HashSet<String>();
		// Collects uids from every returned entry; the expected set holds taro as well as school.
		for (Map<String, List<String>> entry : LdapDao.getInstance().searchSchoolUser()) {
			uids.addAll(entry.get("uid"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("taro", "school")), uids);
	}

	@Test
	public void searchAndGroupMembership() throws Exception {
		LdapDao dao = LdapDao.getInstance();
		List<Map<String, List<String>>> groups = dao.search("cn=group,ou=webid,o=sundai,c=jp", "(objectClass=groupOfNames)");
		// The stub data holds two groupOfNames entries under the group container.
		assertEquals(2, groups.size());
		assertTrue(dao.search(PEOPLE, "(uid=nobody)").isEmpty());

		// Membership takes a full DN and works here for someone who has no entry of their own.
		dao.addToGroup(dn("someone"), KAIIN);
		assertTrue(inGroup(dn("someone"), KAIIN));
		LdapDao.getInstance().deleteFromGroup(dn("someone"), KAIIN);
		assertFalse(inGroup(dn("someone"), KAIIN));
	}

	@Test
	public void idWithDnSpecialCharacter() throws Exception {
		Member mb = member("yamada,taro", "pw");
		LdapDao.getInstance().add(mb);
		// The comma in the id is escaped as \, in the stored DN, while the uid attribute keeps it
		// plain.
		assertEquals("yamada,taro", server.getEntry("uid=yamada\\,taro," + PEOPLE).getAttributeValue("uid"));
		assertTrue(LdapDao.isCredentials("yamada,taro", "pw"));
		assertTrue(LdapDao.getInstance().existsUser("yamada,taro"));

		LdapDao.getInstance().delete(mb);
		assertFalse(LdapDao.getInstance().existsUser("yamada,taro"));
	}

	@Test
	public void failedCallLeavesNextInstanceConnected() throws Exception {
		// A duplicate add and a delete of an absent id both end in a NamingException, yet the next
		// getInstance must still find and delete taro.
		LdapDao.getInstance().add(member("taro", "pw"));
		try {
			LdapDao.getInstance().add(member("taro", "pw"));
			fail("duplicate add");
		} catch (NameAlreadyBoundException expected) {
		}
		assertTrue(LdapDao.getInstance().existsUser("taro"));

		try {
			// グループからの削除で失敗し、close()が二度呼ばれる
			LdapDao.getInstance().delete(member("nobody", "pw"));
			fail("delete of an absent id");
		} catch (NamingException expected) {
		}
		LdapDao.getInstance().delete(member("taro", "pw"));
		assertNull(server.getEntry(dn("taro")));
	}
}
