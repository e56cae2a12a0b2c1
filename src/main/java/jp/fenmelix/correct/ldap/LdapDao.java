/*
 * Keeps one shared JNDI connection to an LDAP directory and uses it to create and delete member
 * entries, change their password or id, manage their group membership, search entries, and check a
 * login by binding as that member. getInstance() reads ldap.properties, tries the primary server
 * and falls back to the secondary one on a NamingException, and only opens a connection while the
 * static ctx is null. search, the group methods and the general-member write methods call close()
 * on a NamingException, which clears ctx so the next getInstance() reconnects. DN prefixes,
 * suffixes, sn, givenName and group DNs are static fields that setLdapSetting overwrites from the
 * properties on each construction and each credential check. General members and school members
 * use parallel sets of these values and methods.
 */
package jp.fenmelix.correct.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;

/**
 * LDAPサーバのエントリーを更新するためのクラス。<br>
 * 
 */
@SuppressWarnings("unused")
public class LdapDao {

	/**
	 * LDAPサーバのホスト名(プライマリ)取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_HOST_PRIMARY = "LDAP_HOST_PRIMARY";

	/**
	 * LDAPサーバのポート番号(プライマリ)取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_PORT_PRIMARY = "LDAP_PORT_PRIMARY";

	/**
	 * LDAPサーバのホスト名(セカンダリ)取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_HOST_SECONDARY = "LDAP_HOST_SECONDARY";

	/**
	 * LDAPサーバのポート番号(セカンダリ)取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_PORT_SECONDARY = "LDAP_PORT_SECONDARY";

	/**
	 * LDAPサーバ接続時のユーザID取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_BINDDN = "LDAP_PRINCIPAL";

	/**
	 * LDAPサーバ接続時のパスワード取得先プロパティ
	 */
	private static final String PROPERTIE_LDAP_BINDPW = "LDAP_CREDENTIALS";

	/**
	 * Default DN prefix, replaced by a non-empty LDAP_USER_DN_PREFIX value; createDn writes
	 * prefix, escaped id and suffix in that order.
	 */
	private static String USER_DN_PREFIX = "uid=";

	/**
	 * Appended as is after the escaped id, so a configured value must start with a comma to give a
	 * valid DN.
	 */
	private static String USER_DN_SUFFIX = ",ou=people,ou=webid,o=sundai,c=jp";

	/**
	 * Written as the sn value of each entry that add creates.
	 */
	private static String USER_SN = "bind";

	private static String USER_GIVEN_NAME = "satt";

	/**
	 * The group whose member attribute add extends and delete shrinks.
	 */
	private static String GROUP_DN = "cn=kaiin,cn=group,ou=webid,o=sundai,c=jp";

	/**
	 * School-member counterparts of the fields above, used by createSchoolDn and addSchoolMember
	 * and overwritten by the SCHOOL_* properties.
	 */
	private static String SCHOOL_DN_PREFIX = "uid=";

	private static String SCHOOL_DN_SUFFIX = ",ou=people,ou=webid,o=sundai,c=jp";

	private static String SCHOOL_SN = "bind";

	private static String SCHOOL_GIVEN_NAME = "satt";

	private static String SCHOOL_GROUP_DN = "cn=gakkou,cn=group,ou=webid,o=sundai,c=jp";

	/**
	 * LDAPサーバ接続に使用
	 */
	protected static DirContext ctx = null;

	/**
	 * LdapDaoのインスタンス
	 */
	private static LdapDao ld = null;

	/** クラス名 */
	private static final String CLASS_NAME = "LdapDao";

	/**
	 * コンストラクタ
	 * 
	 * @param env
	 *            LDAPサーバ接続先環境
	 * @throws NamingException
	 */
	private LdapDao(Hashtable<String, String> env) throws NamingException {
		// Building the context performs the bind, so an unreachable server or rejected credentials
		// throw here and ctx keeps its old value.
		ctx = new InitialDirContext(env);
		// Re-reads the DN layout on every new connection, so entries created after a reconnect
		// follow the current properties.
		setLdapSetting();
	}

	/**
	 * コンストラクタ(未指定時)
	 */
	private LdapDao() {
		setLdapSetting();
	}
	
    /**
     * LdapDaoのインスタンスを取得する。<br>
     * @return LdapDaoのインスタンス
     * @throws NamingException 
     */
	private static synchronized LdapDao getInstance(String host,String port, String BindDN, String BindPW) throws NamingException {
		// Once a context is open, later calls return the existing ld and ignore their host and
		// port until close() clears ctx.
		if (null == ctx) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, BindDN);
			env.put(Context.SECURITY_CREDENTIALS, BindPW);
			env.put("java.naming.ldap.version", "3");
			// The constructor assigns the static ctx, so ld and ctx are replaced together.
			ld = new LdapDao(env);
		}
		return ld;
	}

    /**
     * LdapDaoのインスタンスを取得する。<br>
     * @return LdapDaoのインスタンス
     * @throws IOException 
     * @throws NamingException 
     */
	public static synchronized LdapDao getInstance() throws Exception {

		// An IOException from reading the properties is rethrown unchanged and no connection is
		// attempted.
		try {
			// LDAPサーバ接続情報取得
			String ldaphost_p = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_PRIMARY);
			String ldapport_p = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_PRIMARY);
			// The same bind DN and password are used for both the primary and the secondary
			// server.
			String BindDN = getPropValue("ldap.properties", PROPERTIE_LDAP_BINDDN);
			String BindPW = getPropValue("ldap.properties", PROPERTIE_LDAP_BINDPW);
			try{
				return getInstance(ldaphost_p,ldapport_p,BindDN,BindPW);
			}catch(NamingException e){
				// LDAPサーバ接続情報取得
				String ldaphost_s = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_SECONDARY);
				String ldapport_s = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_SECONDARY);
				try {
					return getInstance(ldaphost_s,ldapport_s,BindDN,BindPW);
				} catch (NamingException ne) {
					throw ne;
				}
			}
		} catch (IOException ie) {
			// プロパティファイル取得エラー
			throw ie;
		}
	}

	/**
	 * LDAPサーバに対して検索をかけ、結果を文字列のリストで取得する。<br>
	 * 検索がヒットしなかった場合、空のリストを返す。<br>
	 * 
	 * @param BaseDN
	 *            検索対象の基準DN
	 * @param Filter
	 *            検索フィルタ
	 * @return 検索結果(文字列リスト)
	 * @throws NamingException
	 */
	public List<Map<String, List<String>>> search(String BaseDN,
			String Filter) throws NamingException {
	
		// Each entry becomes one map from attribute id to its values as strings, so an empty list
		// means no entry matched.
		List<Map<String, List<String>>> rtnList = new ArrayList<Map<String, List<String>>>();
		NamingEnumeration res = null;
		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			// Subtree scope matches BaseDN itself and every entry below it.
			res = ctx.search(BaseDN, Filter, cons);
			if (res != null) {
				// 検索結果より、リストを作成
				while (res.hasMore()) {
					SearchResult Entry = (SearchResult) res.next();
					Attributes Attrs = Entry.getAttributes();
					// An entry without attributes ends the whole search and returns only the
					// entries collected before it.
					if(Attrs == null){
						return rtnList;
					}
					NamingEnumeration attrenum = Attrs.getAll();

					Map<String, List<String>> entry = new HashMap<String, List<String>>();

					while (attrenum.hasMore()) {

						List<String> attrValueList = new ArrayList<String>();

						Attribute attr = (Attribute) attrenum.nextElement();

						// String values are kept, byte[] values are decoded as UTF-8, and any
						// other value type is skipped.
						for (int i = 0; i < attr.size(); i++) {

							if (attr.get(i) instanceof String) {
								String elem = (String) attr.get(i);
								attrValueList.add(elem);
							}

							if (attr.get(i) instanceof byte[]) {

								byte[] bargs = (byte[]) attr.get(i);

								try {
									String elem = new String(bargs, "UTF-8");
									attrValueList.add(elem);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}

							// The put runs once per value with the same list object, so the map
							// ends up with one key per attribute; an attribute with no values gets
							// no key.
							entry.put(attr.getID(), attrValueList);

						}
					}

					rtnList.add(entry);
				}

			} 
			
			
		} catch (NamingException ne) {
			// The shared connection is closed so the next getInstance() reconnects, and then the
			// error is rethrown.
			close();
			throw ne;
		}

		return rtnList;
	}

	/**
	 * LDAPサーバの指定グループのmemberに識別名を追加する。
	 * @param dn 識別名
	 * @param groupDn グループのDN
	 * @throws NamingException
	 */
	public void addToGroup(String dn, String groupDn) throws NamingException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			// ADD_ATTRIBUTE adds dn as one more value of member and leaves the existing members in
			// place.
			Attribute attrMember = new BasicAttribute("member", dn);
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attrMember);
			ctx.modifyAttributes(groupDn, mods);
		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定グループのmemberから識別名を削除する。
	 * @param dn 識別名
	 * @param groupDn グループのDN
	 * @throws NamingException
	 */
	public void deleteFromGroup(String dn, String groupDn) throws NamingException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			Attribute attrMember = new BasicAttribute("member", dn);
			// REMOVE_ATTRIBUTE with a value removes only that value from member, not the whole
			// attribute.
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrMember);
			ctx.modifyAttributes(groupDn, mods);
		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバを切断する。<br>
	 * 
	 * @throws NamingException
	 */
	public void close() throws NamingException {
		if (null != ctx) {
			// 次のgetInstance()で再接続する
			DirContext closing = ctx;
			// ctx is cleared before the close call, so even a close() that throws leaves ctx null
			// for the next getInstance().
			ctx = null;
			closing.close();
		}
	}

	/**
	 * LDAPサーバに接続して認証情報の正否を問い合わせる。<br>
	 * 
	 * @param host
	 * @param port
	 * @param BindDN
	 * @param BindPW
	 * @return true:正常<br>
	 *         false:異常<br>
	 * @throws NamingException
	 */
	private static boolean isCredentials(String host, String port, String BindDN, String BindPW) throws NamingException  {

		// 空のパスワードは匿名バインドとして成功させるサーバがあるため、認証しない
		if (StringUtils.isEmpty(BindPW)) {
			return false;
		}
		// The bind is made on a separate short-lived context with the member's own DN, so the
		// shared ctx is not touched.
		try {
			DirContext mctx;
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, BindDN);
			env.put(Context.SECURITY_CREDENTIALS, BindPW);
			env.put("java.naming.ldap.version", "3");
			// Reaching this line means the server accepted the bind; the context is closed at once
			// because only the answer is needed.
			mctx = new InitialDirContext(env);
			mctx.close();
			return true;
		} catch (NamingException ne) {
			// Only a communication failure propagates, so the caller can try the other server; any
			// other error, such as a wrong password, gives false.
			if (ne instanceof CommunicationException) {
				throw ne;
			} else {
				return false;
			}
		}
	}

	/**
	 * LDAPサーバにMemberオブジェクトを追加する。<br>
	 * 作成されたエントリーはGROUP_DNのmemberに追加される。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @throws NamingException
	 */
	public synchronized void add(Member mb) throws NamingException {
		// Builds an inetOrgPerson entry whose cn and uid are both the member id, with sn and
		// givenName from the configured values, and then creates it and adds it to GROUP_DN.
		try {
			// 作成するエントリーの属性
			Attributes attrs = new BasicAttributes();

			// cn 会員ID
			Attribute attrMbId = new BasicAttribute("cn");
			// The raw id goes into the attribute values; only the DN built by createDn escapes it.
			attrMbId.add(0, mb.getId());
			attrs.put(attrMbId);

			// sn (既定値 bind)
			Attribute attrSn = new BasicAttribute("sn");
			attrSn.add(0, USER_SN);
			attrs.put(attrSn);

			// userpassword
			Attribute attrPass = new BasicAttribute("userpassword");
			attrPass.add(0, mb.getPassword());
			attrs.put(attrPass);

			// givenname (既定値 satt)
			Attribute attrGn = new BasicAttribute("givenName");
			attrGn.add(0, USER_GIVEN_NAME);
			attrs.put(attrGn);

			// uid 会員ID
			Attribute attrUid = new BasicAttribute("uid");
			attrUid.add(0, mb.getId());
			attrs.put(attrUid);

			// objectclass inetOrgPerson(固定値)
			Attribute attrObjectClass = new BasicAttribute("objectClass");
			attrObjectClass.add(0, "inetOrgPerson");
			attrs.put(attrObjectClass);

			// Creating the subcontext with attributes creates the directory entry at the DN built
			// from the id.
			ctx.createSubcontext(createDn(mb.getId()), attrs);
			// Runs only after the entry exists, so a failure here leaves the entry created but not
			// in the group, with the connection closed.
			addToGroup(createDn(mb.getId()), GROUP_DN);

		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定されたエントリーのuserPasswordを変更する。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @param password
	 *            変更後のパスワード
	 * @throws NamingException
	 */
	public synchronized void modifyPassword(Member mb, String password) throws NamingException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			Attribute attrUserPassword = new BasicAttribute("userPassword", password);
			// REPLACE_ATTRIBUTE swaps all existing userPassword values for the single value given.
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrUserPassword);
			String dn = createDn(mb.getId());
			ctx.modifyAttributes(dn, mods);
		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定されたエントリのユーザIDを変更する。
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @param userid
	 *            変更後のユーザID
	 * @throws NamingException
	 */
	public synchronized void modifyUserid(Member mb, String userid) throws NamingException {
		// The id is changed by creating a new entry with the new id and the old password, then
		// deleting the old entry; each step also moves the group membership.
		Member new_mb = new Member();
		new_mb.putId(userid);
		new_mb.putPassword(mb.getPassword());

		// 新しいLDAPエントリ
		ld.add(new_mb);

		// 旧LDAPエントリ
		ld.delete(mb);

	}

	/**
	 * LDAPサーバの指定されたエントリーを削除する。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @throws NamingException
	 */
	public void delete(Member mb) throws NamingException {
		try {
			// The entry leaves the group before it is destroyed, so if that modify fails the entry
			// stays in place.
			deleteFromGroup(createDn(mb.getId()), GROUP_DN);
			ctx.destroySubcontext(createDn(mb.getId()));
		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバのエントリーのDNを取得する。<br>
	 * 
	 * @param uid
	 * @return DN
	 */
	private static String createDn(String uid) {
		// For id "a,b" with the default values this gives "uid=a\,b,ou=people,...", with the comma
		// escaped so the id stays a single RDN value.
		return USER_DN_PREFIX + escapeDnValue(uid) + USER_DN_SUFFIX;
	}

	/**
	 * DNの属性値に埋め込む値の特殊文字をエスケープする
	 * 
	 * @param value
	 * @return エスケープ後の値
	 */
	private static String escapeDnValue(String value) {
		if (value == null) {
			return null;
		}
		// Rdn.escapeValue backslash-escapes DN special characters such as ',', '+', '"', '\', '<',
		// '>' and ';', plus a leading '#' or space and a trailing space.
		return Rdn.escapeValue(value);
	}

	/**
	 * LDAPサーバへの認証情報の正否を問い合わせる。<br>
	 * 
	 * @param loginid
	 * @param password
	 * @return true:正常<br>
	 *         false:異常<br>
	 * @throws Exception 
	 * @throws NamingException
	 */
	public static boolean isCredentials(String loginid, String password) throws Exception {

		// setLdapSetting runs first so createDn uses the current prefix and suffix, because this
		// static method may run before any instance exists.
		try {
			// 設定取得
			setLdapSetting();

			String ldaphost_p = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_PRIMARY);
			String ldapport_p = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_PRIMARY);
			try{
				// The private isCredentials only lets CommunicationException escape, so the
				// secondary server is tried only when the primary one cannot be reached; a wrong
				// password returns false at once.
				return isCredentials(ldaphost_p, ldapport_p, createDn(loginid), password);
			}catch(NamingException e){
				// LDAPサーバ接続情報取得
				String ldaphost_s = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_SECONDARY);
				String ldapport_s = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_SECONDARY);
				try {
					return isCredentials(ldaphost_s, ldapport_s, createDn(loginid), password);
				} catch (NamingException ne) {
					throw ne;
				}
			}
		} catch (IOException ie) {
			// プロパティファイル取得エラー
			throw ie;
		}
	}

	/**
	 * LDAPサーバを検索し、ユーザの存在有無を判定する
	 * 
	 * @param uid
	 * @return true:存在する<br>
	 *         false:存在しない<br>
	 * @throws Exception 
	 * @throws NamingException 
	 */
	public boolean existsUser(String uid) throws Exception{
		boolean rtn = false;
		try {
			// The defaults are used when a key is missing or empty; unlike the static fields,
			// these values are read from the file on every call.
			String suffix = getPropValue("ldap.properties", "LDAP_USER_DN_SUFFIX","ou=people,ou=webid,o=sundai,c=jp");
			String prefix = getPropValue("ldap.properties", "LDAP_USER_DN_PREFIX","uid=");
			// The suffix serves here as a search base and not as a DN tail, so ",ou=people,..."
			// becomes "ou=people,...".
			if(suffix.startsWith(",")){
				suffix = suffix.substring(1);
			}
			// The filter is prefix plus the escaped id, for example "uid=" and "a*b" give
			// "uid=a\2ab", so a '*' in the id is matched literally.
			rtn = exists(prefix + escapeFilterValue(uid), suffix);
		} catch (Exception ne) {
			throw ne;
		}
		return rtn;
	}

	/**
	 * ユーザの情報を取得する
	 * 
	 * @return 検索結果
	 * @throws NamingException
	 */
	public List<Map<String, List<String>>> searchUser()
			throws Exception {

		String suffix = getPropValue("ldap.properties", "LDAP_USER_DN_SUFFIX","ou=people,ou=webid,o=sundai,c=jp");
		String prefix = getPropValue("ldap.properties", "LDAP_USER_DN_PREFIX","uid=");
		if(suffix.startsWith(",")){
			suffix = suffix.substring(1);
		}
		// The filter "uid=*" with the default prefix matches every entry under the base that has a
		// uid value.
		return search(suffix,prefix + "*");
	}

	/**
	 * LDAPサーバの学校会員エントリーのDNを取得する。<br>
	 * 
	 * @param uid
	 * @return DN
	 */
	private static String createSchoolDn(String uid) {
		return  SCHOOL_DN_PREFIX + escapeDnValue(uid) + SCHOOL_DN_SUFFIX;
	}

	/**
	 * LDAPサーバに学校会員のMemberオブジェクトを追加する。<br>
	 * 作成されたエントリーはSCHOOL_GROUP_DNのmemberに追加される。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @throws NamingException
	 */
	public synchronized void addSchoolMember(Member mb) throws NamingException {
		// Same attributes and steps as add, but with the school values and SCHOOL_GROUP_DN.
		try {
			// 作成するエントリーの属性
			Attributes attrs = new BasicAttributes();

			// cn 会員ID
			Attribute attrMbId = new BasicAttribute("cn");
			attrMbId.add(0, mb.getId());
			attrs.put(attrMbId);

			// sn (既定値 bind)
			Attribute attrSn = new BasicAttribute("sn");
			attrSn.add(0, SCHOOL_SN);
			attrs.put(attrSn);

			// userpassword
			Attribute attrPass = new BasicAttribute("userpassword");
			attrPass.add(0, mb.getPassword());
			attrs.put(attrPass);

			// givenname (既定値 satt)
			Attribute attrGn = new BasicAttribute("givenName");
			attrGn.add(0, SCHOOL_GIVEN_NAME);
			attrs.put(attrGn);

			// uid 会員ID
			Attribute attrUid = new BasicAttribute("uid");
			attrUid.add(0, mb.getId());
			attrs.put(attrUid);

			// objectclass inetOrgPerson(固定値)
			Attribute attrObjectClass = new BasicAttribute("objectClass");
			attrObjectClass.add(0, "inetOrgPerson");
			attrs.put(attrObjectClass);

			ctx.createSubcontext(createSchoolDn(mb.getId()), attrs);

			addToGroup(createSchoolDn(mb.getId()), SCHOOL_GROUP_DN);

		} catch (NamingException ne) {
			// This rethrow leaves the shared connection open, unlike add.
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定されたエントリーを削除する。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @throws NamingException
	 */
	public void deleteSchoolMember(Member mb) throws NamingException {
		try {
			// Same order as delete: the entry leaves the school group first and is destroyed only
			// if that succeeds.
			deleteFromGroup(createSchoolDn(mb.getId()), SCHOOL_GROUP_DN);
			ctx.destroySubcontext(createSchoolDn(mb.getId()));
		} catch (NamingException ne) {
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定されたエントリーのuserPasswordを変更する。<br>
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @param password
	 *            変更後のパスワード
	 * @throws NamingException
	 */
	public synchronized void modifySchoolMemberPassword(Member mb, String password)
			throws NamingException {

		try {
			ModificationItem[] mods = new ModificationItem[1];
			Attribute attrUserPassword = new BasicAttribute("userPassword",
					password);
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					attrUserPassword);
			// Only the DN differs from modifyPassword; it uses the school prefix and suffix.
			String dn = createSchoolDn(mb.getId());
			ctx.modifyAttributes(dn, mods);
		} catch (NamingException ne) {
			close();
			throw ne;
		}
	}

	/**
	 * LDAPサーバの指定されたエントリのユーザIDを変更する。
	 * 
	 * @param mb
	 *            Memberオブジェクト
	 * @param userid
	 *            変更後のユーザID
	 * @throws NamingException
	 */
	public synchronized void modifySchoolMemberUserid(Member mb, String userid) throws NamingException {
		// Same add-then-delete order as modifyUserid, but with the school entry and school group
		// methods.
		Member new_mb = new Member();
		new_mb.putId(userid);
		new_mb.putPassword(mb.getPassword());

		// 新しいLDAPエントリ
		ld.addSchoolMember(new_mb);

		// 旧LDAPエントリ
		ld.deleteSchoolMember(mb);

	}

	/**
	 * LDAPサーバへの学校会員の認証情報の正否を問い合わせる。<br>
	 * 
	 * @param loginid
	 * @param password
	 * @return true:正常<br>
	 *         false:異常<br>
	 * @throws Exception 
	 * @throws NamingException
	 */
	public static boolean isCredentialsSchoolMember(String loginid, String password) throws Exception {

		// Same flow as isCredentials, but the bind DN is built with the school prefix and suffix.
		try {
			// 設定取得
			setLdapSetting();

			String ldaphost_p = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_PRIMARY);
			String ldapport_p = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_PRIMARY);
			try{
				return isCredentials(ldaphost_p, ldapport_p, createSchoolDn(loginid), password);
			}catch(NamingException e){
				// LDAPサーバ接続情報取得
				String ldaphost_s = getPropValue("ldap.properties", PROPERTIE_LDAP_HOST_SECONDARY);
				String ldapport_s = getPropValue("ldap.properties", PROPERTIE_LDAP_PORT_SECONDARY);
				try {
					return isCredentials(ldaphost_s, ldapport_s, createSchoolDn(loginid), password);
				} catch (NamingException ne) {
					throw ne;
				}
			}
		} catch (IOException ie) {
			// プロパティファイル取得エラー
			throw ie;
		}
	}

	/**
	 * LDAPサーバを検索し、学校会員の存在有無を判定する
	 * 
	 * @param loginid
	 * @return true:存在する<br>
	 *         false:存在しない<br>
	 * @throws Exception 
	 * @throws NamingException 
	 */
	public boolean existsSchoolUser(String loginid) throws Exception{
		boolean rtn = false;
		try {
			// Reads the SCHOOL_* keys but falls back to the same defaults as existsUser.
			String suffix = getPropValue("ldap.properties", "SCHOOL_DN_SUFFIX","ou=people,ou=webid,o=sundai,c=jp");
			String prefix = getPropValue("ldap.properties", "SCHOOL_DN_PREFIX","uid=");
			if(suffix.startsWith(",")){
				suffix = suffix.substring(1);
			}
			rtn = exists(prefix + escapeFilterValue(loginid), suffix);
		} catch (Exception ne) {
			throw ne;
		}
		return rtn;
	}

	/**
	 * 学校会員の情報を取得する
	 * 
	 * @return 検索結果
	 * @throws NamingException
	 */
	public List<Map<String, List<String>>> searchSchoolUser()
			throws Exception {

		String suffix = getPropValue("ldap.properties", "SCHOOL_DN_SUFFIX","ou=people,ou=webid,o=sundai,c=jp");
		String prefix = getPropValue("ldap.properties", "SCHOOL_DN_PREFIX","uid=");
		if(suffix.startsWith(",")){
			suffix = suffix.substring(1);
		}
		// Lists every entry under the school base whose prefix attribute is present.
		return search(suffix,prefix + "*");
	}


	/**
	 * 外部プロパティからこのクラスが使う値を読み込む
	 */
	private static void setLdapSetting(){
		
		// Each key is handled on its own: a non-empty value replaces the static field, while a
		// missing or empty value or an IOException keeps the current value, prints a message and
		// goes on to the next key.
		String propStr = null;
		try {
			// Because the fields are static, a value set here stays in force for later calls until
			// a new non-empty value replaces it.
			propStr = getPropValue("ldap.properties", "LDAP_USER_DN_PREFIX");
			if(!StringUtils.isEmpty(propStr)){
				USER_DN_PREFIX = propStr;
			}else{
				System.out.println("Cannot read LDAP_USER_DN_PREFIX from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read LDAP_USER_DN_PREFIX from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "LDAP_USER_DN_SUFFIX");
			if(!StringUtils.isEmpty(propStr)){
				USER_DN_SUFFIX = propStr;
			}else{
				System.out.println("Cannot read LDAP_USER_DN_SUFFIX from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read LDAP_USER_DN_SUFFIX from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "LDAP_SN");
			if(!StringUtils.isEmpty(propStr)){
				USER_SN = propStr;
			}else{
				System.out.println("Cannot read LDAP_SN from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read LDAP_SN from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "LDAP_GIVEN_NAME");
			if(!StringUtils.isEmpty(propStr)){
				USER_GIVEN_NAME = propStr;
			}else{
				System.out.println("Cannot read LDAP_GIVEN_NAME from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read LDAP_GIVEN_NAME from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "LDAP_GROUP_DN");
			if(!StringUtils.isEmpty(propStr)){
				GROUP_DN = propStr;
			}else{
				System.out.println("Cannot read LDAP_GROUP_DN from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read LDAP_GROUP_DN from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "SCHOOL_DN_PREFIX");
			if(!StringUtils.isEmpty(propStr)){
				SCHOOL_DN_PREFIX = propStr;
			}else{
				System.out.println("Cannot read SCHOOL_DN_PREFIX from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read SCHOOL_DN_PREFIX from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "SCHOOL_DN_SUFFIX");
			if(!StringUtils.isEmpty(propStr)){
				SCHOOL_DN_SUFFIX = propStr;
			}else{
				System.out.println("Cannot read SCHOOL_DN_SUFFIX from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read SCHOOL_DN_SUFFIX from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "SCHOOL_SN");
			if(!StringUtils.isEmpty(propStr)){
				SCHOOL_SN = propStr;
			}else{
				System.out.println("Cannot read SCHOOL_SN from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read SCHOOL_SN from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "SCHOOL_GIVEN_NAME");
			if(!StringUtils.isEmpty(propStr)){
				SCHOOL_GIVEN_NAME = propStr;
			}else{
				System.out.println("Cannot read SCHOOL_GIVEN_NAME from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read SCHOOL_GIVEN_NAME from ldap.properties, using default value.");
		}
		try {
			propStr = getPropValue("ldap.properties", "SCHOOL_GROUP_DN");
			if(!StringUtils.isEmpty(propStr)){
				SCHOOL_GROUP_DN = propStr;
			}else{
				System.out.println("Cannot read SCHOOL_GROUP_DN from ldap.properties, using default value.");
			}
		} catch (IOException e) {
			System.out.println("Cannot read SCHOOL_GROUP_DN from ldap.properties, using default value.");
		}
		
	}

	/**
	 * LDAPサーバを検索し、指定オブジェクトの存在有無を判定する
	 * 
	 * @param String target
	 * @param String domain
	 * @return true:存在する
	 *         false:存在しない
	 * @throws NamingException
	 */
	private boolean exists(String target,String domain) throws NamingException{
		boolean rtn = false;
		try {
			// The domain is the search base and the target is the filter, which is the reverse of
			// their order in the parameter list.
			List<Map<String, List<String>>> lst = search(domain, target);
			// Any match counts, so several entries with the same id still give true.
			if(lst.size() > 0){
				rtn = true;
			}
		} catch (NamingException e) {
			throw e;
		}
		return rtn;
	}

	/**
	 * 検索フィルタに埋め込む値の特殊文字をエスケープする
	 * 
	 * @param value
	 * @return エスケープ後の値
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			// Each character is escaped as a backslash and its two-digit hex code, following the
			// LDAP filter string rules; for example "a*(b)" becomes "a\2a\28b\29". Each input
			// character is handled once, so the added backslashes are never escaped again.
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * プロパティ取得
	 * 
	 * @param fileName
	 *            ファイル名
	 * @param String
	 *            key
	 * @return 取得したプロパティの情報
	 * @throws IOException
	 *             IO関係エラーの時
	 */
	private static String getPropValue(String fileName, String key) throws IOException {
		// The file is found through the class loader and is opened and parsed again on every call.
		ClassLoader cl = LdapDao.class.getClassLoader();
		URL url = cl.getResource(fileName);
		InputStream inStream = null;
		String value = null;
		// A null or empty key returns null without opening the file.
		if (key == null || "".equals(key)) {
			return value;
		}
		try {
			// jar内や空白を含むパスでも読めるようにURLから直接開く
			inStream = url.openStream();
			Properties per = new Properties();
			per.load(inStream);
			// A key that is not in the file gives null, which the three-argument overload replaces
			// with its default.
			value = per.getProperty(key);
		} catch (IOException ex) {
			throw ex;
		} finally {
			// The stream is closed in finally, so it is also closed when load throws.
			if (inStream != null) {
				inStream.close();
			}
		}
		return value;
	}

	/**
	 * プロパティ取得(デフォルト値あり)
	 * 
	 * @param fileName
	 *            ファイル名
	 * @param String
	 *            key
	 * @param defaultValue
	 * @return 取得したプロパティの情報
	 * @throws IOException
	 *             IO関係エラーの時
	 */
	private static String getPropValue(String fileName, String key, String defaultValue) throws IOException {
		try {
			String value = getPropValue(fileName, key);
			// Both a missing key (null) and an empty value fall back to defaultValue.
			if(StringUtils.isEmpty(value)){
				value = defaultValue;
			}
			return value;
		} catch (IOException e) {
			throw e;
		}

	}
}
