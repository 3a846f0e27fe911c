package app.datafile;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import net.zalberia.model.account.SignedUserAccount;
import net.zalberia.model.account.SupporterPass;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.core.Persister;

import actions.ListItemAction;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import app.settings2.AccountInfo;
import app.settings2.Platform;

/**
 * Reads the signed account kept in the account directory and answers supporter-pass questions
 * from it. A pass counts only when the account's signature over its user account verifies with
 * the account's public key; with no account file there is no pass.
 */
public class SupporterPassFilter
{

	/**
	 * Prefers the compressed file. Returns null when there is no account file; the account is
	 * marked valid only when its signature verifies.
	 */
	public static SignedUserAccount loadSignedUserAccount(final File accountDir, final String accountId) throws IOException
	{
		boolean compressed = true;
		// The compressed file wins; when both exist the uncompressed one is not read.
		File file = new File(accountDir, FileNames.accountFileName(accountId, true));
		if (!file.exists())
		{
			compressed = false;
			file = new File(accountDir, FileNames.accountFileName(accountId, false));
		}
		if (!file.exists())
		{
			return null;
		}

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			if (compressed)
			{
				ZipInputStream zipIn = new ZipInputStream(in);
				in = zipIn;
				// Only the first zip entry is read; an archive without one is an error.
				if (zipIn.getNextEntry() == null)
				{
					throw new IOException("Empty account file: " + file.getName());
				}
			}

			// Persister.read without a strict flag is strict, so an element the model does not
			// declare fails the read here, unlike in DataFileIo.
			SignedUserAccount account = new Persister().read(SignedUserAccount.class, in);
			// An account whose signature fails is still returned; callers must check isValid.
			account.setValid(verify(account));
			return account;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Parse failures become IOException naming the file; I/O failures pass through
			// unchanged.
			throw new IOException("Could not read account file " + file.getName(), e);
		}
		finally
		{
			// Closes the zip stream and with it the file.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * The signature is over the user account as XML, checked with SHA256withRSA and the X.509
	 * public key, both Base64. Anything missing or malformed fails.
	 */
	private static boolean verify(final SignedUserAccount account)
	{
		try
		{
			byte[] keyBytes = Base64.decode(account.getPublicKey(), Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

			StringWriter userAccountXml = new StringWriter();
			// The XML is written again from the parsed object, not taken from the file, so
			// verification holds only while serialising reproduces the signed bytes exactly. Any
			// change to how the user account serialises, such as element order or formatting,
			// fails every existing signature.
			new Persister().write(account.getUserAccount(), userAccountXml);

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);
			signature.update(userAccountXml.toString().getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.decode(account.getSignature(), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// A missing key or signature, bad Base64, a wrong key type or a mismatch all end here,
			// so verify never throws.
			return false;
		}
	}

	/**
	 * The passes as the account holds them, verified or not; empty, never null, without an
	 * account.
	 */
	public static List<SupporterPass> getSupporterPasses(final SignedUserAccount account)
	{
		if (account == null || account.getUserAccount() == null || account.getUserAccount().getSupporterPasses() == null)
		{
			return new ArrayList<>();
		}
		return account.getUserAccount().getSupporterPasses();
	}

	/**
	 * The passes of a verified account that are for the platform.
	 */
	private static List<SupporterPass> getVerifiedPasses(final File accountDir, final String accountId, final Platform platform) throws IOException
	{
		List<SupporterPass> passes = new ArrayList<>();
		// Each query loads and verifies the account file again; nothing is cached.
		SignedUserAccount account = loadSignedUserAccount(accountDir, accountId);
		if (account == null || !account.isValid())
		{
			return passes;
		}

		for (SupporterPass pass : getSupporterPasses(account))
		{
			// Exact match on the platform id; a pass without a platform never matches.
			if (platform.getId().equals(pass.getPlatform()))
			{
				passes.add(pass);
			}
		}
		return passes;
	}

	/**
	 * The platform's pass that ends last, expired or not; null when there is none.
	 */
	public static SupporterPass loadSupporterPass(final File accountDir, final String accountId, final Platform platform) throws IOException
	{
		SupporterPass latest = null;
		for (SupporterPass pass : getVerifiedPasses(accountDir, accountId, platform))
		{
			// after is strict, so of two passes with the same end date the first listed is kept.
			if (latest == null || pass.getEndDate().after(latest.getEndDate()))
			{
				latest = pass;
			}
		}
		return latest;
	}

	public static boolean isSupporterPassValid(final File accountDir, final String accountId, final Platform platform) throws IOException
	{
		Date now = new Date();
		for (SupporterPass pass : getVerifiedPasses(accountDir, accountId, platform))
		{
			// A pass ending exactly now no longer counts.
			if (pass.getEndDate().after(now))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the platform holds a pass given as the upgrade from the old Pro app.
	 */
	public static boolean hasOldProSupporterPass(final File accountDir, final String accountId, final Platform platform) throws IOException
	{
		for (SupporterPass pass : getVerifiedPasses(accountDir, accountId, platform))
		{
			if (pass.isOldProUpgrade())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the account picture from the address the sign-in gave into the account directory.
	 * An existing copy is kept unless the action is REFRESH. Without an address nothing is
	 * fetched and the returned file may not exist, so the default picture is shown.
	 */
	public static File refreshAccountImage(final ListItemAction action, final Platform platform, final File accountDir, final AccountInfo accountInfo,
			final String accountId, final String openIdToken, final String imageUrl) throws RosterException
	{
		// The file name depends only on the account id, so each refresh writes the same file.
		File imageFile = new File(accountDir, "account_" + accountId + ".img");
		if (RosterTextUtils.isEmpty(imageUrl) || (action != ListItemAction.REFRESH && imageFile.exists()))
		{
			return imageFile;
		}

		try
		{
			// Connect and read timeouts of 20 seconds each; missing directories are created and an
			// older copy is overwritten.
			FileUtils.copyURLToFile(new URL(imageUrl), imageFile, 20000, 20000);
		}
		catch (IOException e)
		{
			// Any download failure, timeouts included, surfaces as RosterException carrying the
			// address.
			throw new RosterException(imageUrl, "Failed to get account image", e);
		}
		return imageFile;
	}

}
