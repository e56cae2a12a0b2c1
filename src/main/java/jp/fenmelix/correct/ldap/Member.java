package jp.fenmelix.correct.ldap;

/**
 * 会員のクラス
 */
public class Member {

	/**
	 * 会員ID
	 */
	private String Id;

	/**
	 * パスワード
	 */
	private String Password;

	/**
	 * コンストラクタ
	 */
	public Member() {
		Id = "";
		Password = "";
	}

	/**
	 * インスタンス生成
	 * 
	 * @return このインスタンス
	 */
	public Member newMember() {
		return this;
	}

	/**
	 * 会員IDの取得
	 * 
	 * @return Member.id id
	 */
	public String getId() {
		return Id;
	}

	/**
	 * 会員IDを設定する。
	 * 
	 * @param loginid
	 *            会員ID
	 */
	public void putId(String loginid) {
		Id = loginid;
	}

	/**
	 * パスワードの取得
	 * 
	 * @return Member.password password
	 */
	public String getPassword() {
		return Password;
	}

	/**
	 * パスワードの設定
	 * 
	 * @param password
	 */
	public void putPassword(String password) {
		Password = password;
	}

}
