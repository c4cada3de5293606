/*
 * Static helpers that link the note sync process, the local NotesDatabase and two JSON files in
 * the app's private files directory. Rejected notes from the server are decrypted, compared with
 * their local copies, and the differing ones are saved to rejectedNotes.json; a later
 * replaceRejectedNotes call reads that file back into the database. Disabled recommendations
 * follow the same two-step path: handleDisabledNotes writes disabledNotes.json, and
 * removeDisabledNotes applies it. On the normal path every database helper opens its own
 * NotesDatabase and closes it before returning, so no connection is shared between calls.
 */
package pl.com.jalrovia.sync.commons;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.sync.encryption.NotesDecryptor;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.AddressForestModel;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.InsertedNoteTime;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.jalrovia.sync.models.RecommendationRequestModel;

public class NoteSynchronizationHelper
{
	/**
	 * Location of the rejected-notes file, which handleRejectedNotes writes and
	 * replaceRejectedNotes reads; the file may not exist.
	 */
	public static File getRejectedJson(Context context)
	{
		return new File(context.getFilesDir(), "rejectedNotes.json");
	}

	/**
	 * Location of the disabled-recommendations file, which handleDisabledNotes writes and
	 * removeDisabledNotes reads; the file may not exist.
	 */
	public static File getDisabledNotesJson(Context context)
	{
		return new File(context.getFilesDir(), "disabledNotes.json");
	}

	/**
	 * The result of delete is not checked, so a file that could not be deleted is still there for
	 * the next replaceRejectedNotes call.
	 */
	public static void removeRejectedJson(Context context)
	{
		File rejectedOutputFile = getRejectedJson(context);
		if (rejectedOutputFile.exists())
		{
			rejectedOutputFile.delete();
		}
	}

	/**
	 * Same as removeRejectedJson, but for the disabled-recommendations file.
	 */
	public static void removeDisabledJson(Context context)
	{
		File rejectedOutputFile = getDisabledNotesJson(context);
		if (rejectedOutputFile.exists())
		{
			rejectedOutputFile.delete();
		}
	}

	/**
	 * Parses the whole rejected-notes file as a JSON array of NoteModel and passes it to
	 * replaceNotes. Returns false when the file is absent, unreadable or not valid JSON, and also
	 * when it parses to an empty array, because replaceNotes rejects empty input. Otherwise it
	 * returns the database result. The file is left in place here.
	 */
	public static boolean replaceRejectedNotes(Context context)
	{
		if (!getRejectedJson(context).exists())
		{
			logIfRequired(context, "replaceRejectedNotes", "rejected json not exist");
			return false;
		}
		InputStreamReader isr;
		try
		{
			isr = new InputStreamReader(new FileInputStream(getRejectedJson(context)));
		}
		catch (FileNotFoundException e)
		{
			logIfRequired(context, "replaceRejectedNotes", "FileNotFoundException details below");
			logIfRequired(context, "replaceRejectedNotes", e);
			e.printStackTrace();
			return false;
		}

		BufferedReader reader = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		String line;
		try
		{
			try
			{
				// Lines are joined without separators; the file holds compact JSON from
				// writeValueAsString, so dropping line breaks leaves it unchanged.
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
			}
			finally
			{
				// Closing in finally releases the stream even when a read fails; an IOException
				// thrown by close goes to the same catch.
				reader.close();
			}
		}
		catch (IOException e)
		{
			logIfRequired(context, "replaceRejectedNotes", "IOException details below");
			logIfRequired(context, "replaceRejectedNotes", e);
			e.printStackTrace();
			return false;
		}

		List<NoteModel> notes;
		try
		{
			logIfRequired(context, "replaceRejectedNotes", "rejected json below");
			logIfRequired(context, "replaceRejectedNotes", sb.toString());
			ObjectMapper mapper = new ObjectMapper();
			notes = mapper.readValue(sb.toString(), new TypeReference<List<NoteModel>>() {});
		}
		catch (IOException e)
		{
			logIfRequired(context, "replaceRejectedNotes", "IOException details below");
			logIfRequired(context, "replaceRejectedNotes", e);
			e.printStackTrace();
			return false;
		}
		logIfRequired(context, "replaceRejectedNotes", "trying to replace those notes " + notes);
		return replaceNotes(context, notes);
	}

	/**
	 * Loads disabledNotes.json if it exists and deletes the matching recommendations in one
	 * database session. Returns true only when the file held a non-empty list. An absent file, an
	 * empty list, or a read or parse error gives false. The file is not removed here.
	 */
	public static boolean removeDisabledNotes(Context context)
	{
		List<DisabledRecommendation> disabledNotes = null;
		logIfRequired(context, "removeDisabledNotes", "removeDisabledNotes");

		File disabledJson = getDisabledNotesJson(context);

		if (disabledJson.exists())
		{
			InputStreamReader isr;
			try
			{
				isr = new InputStreamReader(new FileInputStream(disabledJson));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				logIfRequired(context, "removeDisabledNotes", "FileNotFoundException details below");
				logIfRequired(context, "removeDisabledNotes", e);
				return false;
			}

			BufferedReader reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				try
				{
					while ((line = reader.readLine()) != null)
					{
						sb.append(line);
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				logIfRequired(context, "removeDisabledNotes", "IOException details below");
				logIfRequired(context, "removeDisabledNotes", e);
				return false;
			}

			try
			{
				logIfRequired(context, "removeDisabledNotes", "disabled notes json below");
				logIfRequired(context, "removeDisabledNotes", sb.toString());
				ObjectMapper mapper = new ObjectMapper();
				// A file containing JSON null yields a null list and falls into the
				// no-disabled-notes branch; an empty file has no content to map, so Jackson throws
				// and the method returns false.
				disabledNotes = mapper.readValue(sb.toString(), new TypeReference<List<DisabledRecommendation>>() {});
			}
			catch (IOException e)
			{
				e.printStackTrace();
				logIfRequired(context, "removeDisabledNotes", "IOException details below");
				logIfRequired(context, "removeDisabledNotes", e);
				return false;
			}
		}

		if (disabledNotes != null && !disabledNotes.isEmpty())
		{
			NotesDatabase db = new NotesDatabase(context);
			db.open();
			try
			{
				db.deleteDisabledRecommendations(disabledNotes, NoteSettingsPersister.getDetailedNotesSyncLog(context));
			}
			finally
			{
				// The finally closes the database even if the delete throws; that exception then
				// propagates to the caller.
				db.close();
			}
			return true;
		}
		else
		{
			logIfRequired(context, "removeDisabledNotes", "no disabled notes");
			return false;
		}

	}

	/**
	 * Overwrites the disabled-recommendations file with the given collection, but only when the
	 * database reports that these recommendations need handling. Returns true after a successful
	 * write, and false when skipped or when serialization or the write fails. The deletion itself
	 * happens later in removeDisabledNotes.
	 */
	public static boolean handleDisabledNotes(Context context, Collection<DisabledRecommendation> disabledRecommendations)
	{
		if (!shouldHandleDisabledRecommendations(context, disabledRecommendations))
		{
			logIfRequired(context, "handleDisabledNotes", "!shouldHandleDisabledRecommendations");
			return false;
		}
		logIfRequired(context, "handleDisabledNotes", "handling disabled recommendations");
		try
		{
			File disabledJson = getDisabledNotesJson(context);
			ObjectMapper mapper = new ObjectMapper();
			String disabledNotesString = mapper.writeValueAsString(disabledRecommendations);
			// Append is false, so the file always holds only the latest batch.
			FileWriter writer = new FileWriter(disabledJson, false);

			try
			{
				writer.write(disabledNotesString);
			}
			finally
			{
				writer.close();
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logIfRequired(context, "handleDisabledNotes", e);
			return false;
		}
	}

	private static boolean shouldHandleDisabledRecommendations(Context context, Collection<DisabledRecommendation> disabledRecommendations)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		try
		{
			return db.shouldHandleDisabledRecommendations(disabledRecommendations);
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Decrypts each server note with the stored private key and removes those equal to a local
	 * copy. The remaining ones are written to the rejected-notes file for replaceRejectedNotes.
	 * Returns the remaining notes, or null if decryption, parsing or writing fails. Example: three
	 * encrypted notes, one identical locally, so two are written and returned.
	 */
	public static List<NoteModel> handleRejectedNotes(Context context, NoteWithKey[] encryptedNotes, boolean detailedLog)
	{
		List<NoteModel> decryptedNotes = null;
		String privateKey = NoteSettingsPersister.getPrivateKey(context);

		decryptedNotes = new ArrayList<>();
		// Filled by index alongside encryptedNotes, so only local notes with these UUIDs are
		// loaded for comparison.
		String[] noteUuids = new String[encryptedNotes.length];
		try
		{
			NoteModel modelRes;
			for (int i = 0; i < encryptedNotes.length; i++)
			{
				// One failing note aborts the whole loop through the shared catch; no partial
				// result is returned.
				modelRes = NotesDecryptor.decrypt(encryptedNotes[i], privateKey);
				decryptedNotes.add(modelRes);
				noteUuids[i] = modelRes.getNoteUuid();
			}

			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", "decryptedNotes below");
			}
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", decryptedNotes);
			}

			NotesDatabase db = new NotesDatabase(context);
			db.open();
			List<NoteModel> localNotes = db.getNotesForComparison(noteUuids);
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", "localNotes below");
			}
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", localNotes);
			}
			db.close();
			// removeAll relies on NoteModel.equals, so what counts as an unchanged note depends on
			// that method.
			decryptedNotes.removeAll(localNotes);
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", "decryptedNotes after diff below");
			}
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", decryptedNotes);
			}

			// When every note matched a local copy, nothing is written and any existing
			// rejected-notes file is left as it is.
			if (decryptedNotes.size() > 0)
			{
				File rejectedOutputFile = getRejectedJson(context);
				ObjectMapper mapper = new ObjectMapper();
				String decryptedNotesString = mapper.writeValueAsString(decryptedNotes);
				FileWriter writer = new FileWriter(rejectedOutputFile, false);
				try
				{
					if (detailedLog)
					{
						logIfRequired(context, "handleRejectedNotes", "decryptedNotesString below");
					}
					if (detailedLog)
					{
						logIfRequired(context, "handleRejectedNotes", decryptedNotesString);
					}
					writer.write(decryptedNotesString);
				}
				finally
				{
					writer.close();
				}
			}
		}
		catch (NoSuchAlgorithmException | IOException | InvalidAlgorithmParameterException | ParseException | InvalidKeySpecException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException e)
		{
			e.printStackTrace();
			// Null tells callers the step failed, unlike an empty list, which means nothing
			// differed.
			decryptedNotes = null;
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", "NoSuchAlgorithmException | IOException | InvalidAlgorithmParameterException | ParseException | InvalidKeySpecException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException details below");
			}
			if (detailedLog)
			{
				logIfRequired(context, "handleRejectedNotes", e);
			}
		}
		return decryptedNotes;
	}

	/**
	 * Returns false for a null or empty list without opening the database; otherwise it returns
	 * the database replace result.
	 */
	private static boolean replaceNotes(Context context, List<NoteModel> notes)
	{

		if (notes == null || notes.size() == 0)
		{
			return false;
		}
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		boolean result = db.replaceNotes(notes, NoteSettingsPersister.getDetailedNotesSyncLog(context));
		db.close();
		return result;
	}


	/**
	 * Loads the notes for the owner id currently stored in NoteSettingsPersister.
	 */
	public static List<NoteModel> getNotes(Context context) throws ParseException
	{
		List<NoteModel> notes = null;
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		notes = db.getNotesModel(NoteSettingsPersister.getNotesOwnerID(context));
		db.close();
		return notes;
	}

	/**
	 * Loads the recommendations for the owner id currently stored in settings.
	 */
	public static List<RecommendationModel> getRecommendations(Context context) throws ParseException
	{
		List<RecommendationModel> recommendations = null;
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		recommendations = db.getRecommendations(NoteSettingsPersister.getNotesOwnerID(context));
		db.close();
		return recommendations;
	}

	/**
	 * Opens a session only to mark the given inserted notes as synced now.
	 */
	public static void setNotesSyncTime(Context context, Collection<InsertedNoteTime> insertedNoteTimes)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		db.setSyncDateToNow(insertedNoteTimes);
		db.close();
	}

	/**
	 * Passes the inserted-note times to the database's setSaveDate.
	 */
	public static void setNotesSaveTimeAndResponderName(Context context, Collection<InsertedNoteTime> insertedNoteTimes)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		db.setSaveDate(insertedNoteTimes);
		db.close();
	}

	/**
	 * isUpdate is passed to the database unchanged, which decides whether the notes are treated as
	 * updates.
	 */
	public static void addNotesToDb(Context context, NoteModel[] notes, boolean isUpdate)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		db.addNotes(notes, isUpdate);
		db.close();
	}

	/**
	 * The finally closes the database after the timestamp has been read, even if the read throws.
	 */
	public static Date getMyRecommendationsLastSyncTimestamp(Context context)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		try
		{
			return db.getMyRecommendationsLastSyncTimestamp();
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * A null timestamp is ignored, so the stored value is never cleared through this method.
	 */
	public static void setMyRecommendationsLastSyncTimestamp(Context context, Date syncTimestamp)
	{
		if (syncTimestamp != null)
		{
			NotesDatabase db = new NotesDatabase(context);
			db.open();
			try
			{
				db.setMyRecommendationsLastSyncTimestamp(syncTimestamp);
			}
			finally
			{
				db.close();
			}
		}
	}

	/**
	 * Same pattern as the my-recommendations getter, for the recommendations-for-me timestamp.
	 */
	public static Date getRecommendationsForMeLastSyncTimestamp(Context context)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		try
		{
			return db.getRecommendationsForMeLastSyncTimestamp();
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Like its my-recommendations counterpart, a null timestamp leaves the stored value untouched.
	 */
	public static void setRecommendationsForMeLastSyncTimestamp(Context context, Date syncTimestamp)
	{
		if (syncTimestamp != null)
		{
			NotesDatabase db = new NotesDatabase(context);
			db.open();

			try
			{
				db.setRecommendationsForMeLastSyncTimestamp(syncTimestamp);
			}
			finally
			{
				db.close();
			}
		}
	}

	/**
	 * Creates one AddressForestModel per note that carries only its address forest. Duplicates
	 * collapse in the HashSet only if AddressForestModel defines equals and hashCode.
	 */
	public static Set<AddressForestModel> prepareNotesRecipients(List<NoteModel> model)
	{
		Set<AddressForestModel> recipients = new HashSet<>();

		for (NoteModel noteModel : model)
		{
			AddressForestModel recipient = new AddressForestModel();
			recipient.setAddressForest(noteModel.getAddressForest());
			recipients.add(recipient);
		}
		return recipients;
	}

	/**
	 * Builds one request per recommendation from its note UUID and note owner id. Duplicate
	 * removal in the set depends on the equals and hashCode of RecommendationRequestModel.
	 */
	public static Set<RecommendationRequestModel> prepareRecommendationOwners(List<RecommendationModel> model)
	{
		Set<RecommendationRequestModel> recommendationOwners = new HashSet<>();
		for (RecommendationModel recommendationModel : model)
		{
			RecommendationRequestModel recommendationModelRequest = new RecommendationRequestModel();
			recommendationModelRequest.setNoteUuid(recommendationModel.getNoteUuid());
			recommendationModelRequest.setOwnerId(recommendationModel.getNoteOwnerId());
			recommendationOwners.add(recommendationModelRequest);
		}
		return recommendationOwners;
	}

	public static Header[] prepareCookieHeader(CookieStore cookieStore, String url) throws URISyntaxException
	{
		Header[] header = new Header[1];
		for (Cookie cookie : cookieStore.getCookies())
		{
			if (cookie.getDomain().equals(new URI(url).getHost()))
			{
				header[0] = new BasicHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
				break;
			}
		}
		return header;
	}

	/**
	 * Resets both purge times to now, then creates an RSA key pair and stores both halves
	 * Base64-encoded through NoteSettingsPersister. A missing algorithm is rethrown as
	 * IllegalArgumentException. Because the purge times are set first, they change even if key
	 * generation then fails.
	 */
	public static void generateNewKeyPair(Context context)
	{
		NoteSettingsPersister.setLastNotesPurgeTimeToNow(context);
		NoteSettingsPersister.setLastRecommendationsPurgeTimeToNow(context);
		KeyPair keyPair;
		try
		{
			keyPair = NoteEncryptionHelper.generateRsaKeyPair();
		}
		catch (NoSuchAlgorithmException e)
		{
			logIfRequired(context, "generateNewKeyPair", "NoSuchAlgorithmException details below");
			logIfRequired(context, "generateNewKeyPair", e);
			throw new IllegalArgumentException(e);
		}
		if (keyPair == null || keyPair.getPrivate() == null || keyPair.getPublic() == null)
		{
			logIfRequired(context, "generateNewKeyPair", "keypair not generated");
		}
		else
		{
			logIfRequired(context, "generateNewKeyPair", "keypair generated");
		}

		// NO_WRAP keeps each encoded key on a single line with no inserted line breaks.
		NoteSettingsPersister.putPrivateKey(context, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
		NoteSettingsPersister.putPublicKey(context, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	/**
	 * Returns the UUIDs of waiting recommendations owned by the owner id stored in settings.
	 */
	public static Collection<String> getMyWaitingRecommendationsUUIDS(Context context)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		try
		{
			return db.getMyWaitingRecommendationsUUIDS(NoteSettingsPersister.getNotesOwnerID(context));
		}
		finally
		{
			db.close();
		}
	}


	/**
	 * Unlike the my-recommendations variant, no owner id is passed to the database query.
	 */
	public static Collection<String> getWaitingForMeRecommendationsUUIDS(Context context)
	{
		NotesDatabase db = new NotesDatabase(context);
		db.open();
		try
		{
			return db.getWaitingRecommendationsUUIDS();
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Forwards the message to XlogInitialisator only while the detailed sync log setting is on.
	 * The setting is read on every call. Messages may be strings, exceptions or lists.
	 */
	private static void logIfRequired(Context context, String methodName, Object msg)
	{
		if (NoteSettingsPersister.getDetailedNotesSyncLog(context))
		{
			XlogInitialisator.getInstance().log(methodName, msg);
		}
	}


}
