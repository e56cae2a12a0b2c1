/*
 * Starts in-memory UnboundID directories for the tests and builds minimal Member objects. start
 * reads bind credentials and the chosen port from the classpath ldap.properties, loads the stub
 * LDIF and starts listening before it returns, so the server is ready for LdapDao to connect.
 */
package jp.fenmelix.correct.ldap;

import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * テスト用のローカルのディレクトリ(UnboundIDのインメモリディレクトリサーバ)。<br>
 * stubs/directory.ldif を読み込み、ldap.properties のポートで待ち受ける。
 */
final class LocalDirectory {

	static final String LDIF = "stubs/directory.ldif";

	static final String KAIIN = "cn=kaiin,cn=group,ou=webid,o=sundai,c=jp";

	static final String GAKKOU = "cn=gakkou,cn=group,ou=webid,o=sundai,c=jp";

	private LocalDirectory() {
	}

	/**
	 * ldap.properties のポートでディレクトリを起動する。
	 * 
	 * @param portKey
	 *            LDAP_PORT_PRIMARY または LDAP_PORT_SECONDARY
	 * @return 起動したサーバ
	 */
	static InMemoryDirectoryServer start(String portKey) throws Exception {
		Properties props = new Properties();
		props.load(LocalDirectory.class.getResourceAsStream("/ldap.properties"));
		// Base DN the directory accepts; every DN in the LDIF and the tests lies under it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=sundai,c=jp");
		// Registers the principal from ldap.properties with its password, so binds using the
		// configured account succeed.
		config.addAdditionalBindCredentials(props.getProperty("LDAP_PRINCIPAL"), props.getProperty("LDAP_CREDENTIALS"));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				Integer.parseInt(props.getProperty(portKey))));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, LDIF);
		server.startListening();
		return server;
	}

	/**
	 * 会員IDとパスワードからMemberを作る。
	 */
	static Member member(String id, String password) {
		// Only id and password are set.
		Member mb = new Member();
		mb.putId(id);
		mb.putPassword(password);
		return mb;
	}
}
