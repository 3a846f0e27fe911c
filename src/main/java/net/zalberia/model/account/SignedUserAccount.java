/*
 * Maps a user account, together with the public key and signature that accompany it, to XML in the
 * given namespace; strict=false lets unknown content be skipped on read. valid carries no
 * annotation, so it is never read from XML. It starts false and changes only through setValid.
 */
package net.zalberia.model.account;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Namespace(reference="http://www.zalberia.net/schema/signedUserAccountSchema")
public class SignedUserAccount implements Serializable {

	@Element
	private String publicKey;
	
	@Element
	private String signature;
	
	@Element
	private UserAccount userAccount;
	
	private boolean valid;
	
	public SignedUserAccount() {
		valid = false;
	}
	
	public String getPublicKey() {
		return publicKey;
	}

	public String getSignature() {
		return signature;
	}

	public UserAccount getUserAccount() {
		return userAccount;
	}

	public boolean isValid() {
		return valid;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setUserAccount(UserAccount userAccount) {
		this.userAccount = userAccount;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
}
