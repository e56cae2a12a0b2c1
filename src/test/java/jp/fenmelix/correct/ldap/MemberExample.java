/*
 * Runs each LdapDao operation once for one member taken from the command line and prints the
 * results. The steps are add, password checks with the right and a wrong password, existence,
 * search, password change and delete, then close.
 */
package jp.fenmelix.correct.ldap;

/**
 * LdapDaoの呼び出し例(ライブラリのjarには含めない)。<br>
 * 引数: 会員ID パスワード 新しいパスワード
 */
public class MemberExample {

	public static void main(String[] args) throws Exception {
		LdapDao dao = LdapDao.getInstance();
		Member mb = new Member();
		// Needs three arguments, otherwise an ArrayIndexOutOfBoundsException is thrown.
		mb.putId(args[0]);
		mb.putPassword(args[1]);

		dao.add(mb);
		System.out.println("add: " + mb.getId());
		System.out.println("isCredentials(password): " + LdapDao.isCredentials(args[0], args[1]));
		// Appending x gives a password different from the stored one.
		System.out.println("isCredentials(wrong): " + LdapDao.isCredentials(args[0], args[1] + "x"));
		System.out.println("existsUser: " + dao.existsUser(args[0]));
		System.out.println("searchUser: " + dao.searchUser());
		dao.modifyPassword(mb, args[2]);
		System.out.println("isCredentials(new password): " + LdapDao.isCredentials(args[0], args[2]));
		dao.delete(mb);
		System.out.println("existsUser after delete: " + dao.existsUser(args[0]));
		dao.close();
	}
}
