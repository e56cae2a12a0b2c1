/*
 * Checks which LDAP server LdapDao reaches. With only the secondary port listening, adds and
 * password checks succeed against it. With nothing listening, both getInstance and isCredentials
 * throw CommunicationException. The second test needs both ports free, so the first test shuts its
 * server down in finally even when an assertion fails.
 */
package jp.fenmelix.correct.ldap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.CommunicationException;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * プライマリのLDAPサーバが無いときの接続先。
 */
public class LdapDaoConnectionTest {

	@Test
	public void secondaryServesWhenPrimaryIsDown() throws Exception {
		// Only the secondary port from ldap.properties listens here.
		InMemoryDirectoryServer secondary = LocalDirectory.start("LDAP_PORT_SECONDARY");
		try {
			LdapDao dao = LdapDao.getInstance();
			dao.add(LocalDirectory.member("taro", "pw"));
			assertNotNull(secondary.getEntry("uid=taro,ou=people,ou=webid,o=sundai,c=jp"));
			assertTrue(LdapDao.isCredentials("taro", "pw"));
			dao.close();
		} finally {
			secondary.shutDown(true);
		}
	}

	@Test
	public void neitherServerThrowsCommunicationException() throws Exception {
		try {
			LdapDao.getInstance();
			fail("getInstance without a server");
		} catch (CommunicationException expected) {
		}
		try {
			LdapDao.isCredentials("taro", "pw");
			fail("isCredentials without a server");
		} catch (CommunicationException expected) {
		}
	}
}
