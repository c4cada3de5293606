package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Reads and writes rows of notesTable through sqlDB, keeping the text date formats that the
 * readers parse and the writers produce in step.
 */
public class NotesDatabase {

	private SQLiteDatabase sqlDB;
	private final Context dbContext;

	/**
	 * Maps every row of the cursor to a NoteModel. Date columns are stored as text: check,
	 * recommendation, realization and timber collection dates as "yyyy-MM-dd", the add, mod,
	 * synchro and save dates as "yyyy-MM-dd HH:mm:ss". A stored value that does not match its
	 * pattern throws ParseException and no list is returned. The cursor is not closed here.
	 */
	private List<NoteModel> notesFromCursor(Cursor cursor) throws ParseException { 
		// A column missing from the query gives index -1, and reading it fails on the first row.
		int nrKey = cursor.getColumnIndex("note_id");
		int nrAddres = cursor.getColumnIndex("adress_forest");
		int nrNote = cursor.getColumnIndex("note_text");
		int nrCheckDate = cursor.getColumnIndex("check_date");

		int nrNoteUserType = cursor.getColumnIndex("note_user_type");
		int nrNoteType = cursor.getColumnIndex("note_type");

		int nrNoteUuid = cursor.getColumnIndex("note_guid");
		int nrNoteAddDate = cursor.getColumnIndex("note_add_date");
		int nrNoteModDate = cursor.getColumnIndex("note_mod_date");
		int nrPlanPos = cursor.getColumnIndex("plan_pos");
		int nrPlanTypeCd = cursor.getColumnIndex("plan_type_cd");
		int nrMeasureCd = cursor.getColumnIndex("measure_cd");
		int nrActivityCd = cursor.getColumnIndex("activity_cd");
		int nrBookingDate = cursor.getColumnIndex("booking_date");
		int nrTypSzac = cursor.getColumnIndex("typ_szac");
		int nrRokSzac = cursor.getColumnIndex("rok_szac");
		int nrNrRapt = cursor.getColumnIndex("nr_rapt");
		int nrNrZlc = cursor.getColumnIndex("nr_zlc");
		int nrNrZes = cursor.getColumnIndex("nr_zes");
		int nrStockNr = cursor.getColumnIndex("stock_nr");
		int nrOrigDocNr = cursor.getColumnIndex("orig_document_nr");
		int nrSubStockNr = cursor.getColumnIndex("sub_stock_nr");
		int nrBeginQty = cursor.getColumnIndex("begin_qty");
		int nrStockQty = cursor.getColumnIndex("stock_qty");
		int nrControlQty = cursor.getColumnIndex("control_qty");
		int nrControlLenght = cursor.getColumnIndex("control_lenght");
		int nrControlWidth = cursor.getColumnIndex("control_width");
		int nrControlHeight = cursor.getColumnIndex("control_height");
		int nrArtNr = cursor.getColumnIndex("art_nr");
		int nrSynchroDate = cursor.getColumnIndex("note_synchro_date");
		int nrSaveDate = cursor.getColumnIndex("note_save_date");
		int nrRecommendationDate = cursor.getColumnIndex("recommendation_date");
		int nrRealizationDate = cursor.getColumnIndex("realization_date"); 
		int nrRealizationstatus = cursor.getColumnIndex("realization_status");
		int nrRealizationNote = cursor.getColumnIndex("realization_note");
		int nrNoteOwner = cursor.getColumnIndex("note_owner");
		int nrOwnerName = cursor.getColumnIndex("note_owner_name");
		int nrRespondersName = cursor.getColumnIndex("note_responder_name");
                int forestSketchId = cursor.getColumnIndex("forest_sketch_id");
                int silpStatus = cursor.getColumnIndex("silp_status");
                int silpContent = cursor.getColumnIndex("silp_content");
                int silpNr = cursor.getColumnIndex("silp_nr");
                int docNr = cursor.getColumnIndex("doc_nr");
                int dateOfTimberCollection = cursor.getColumnIndex("date_of_timber_collection");

                List<NoteModel> notes = new ArrayList<NoteModel>();

                // On an empty cursor moveToFirst leaves it after the last row, so the loop does
                // not run and an empty list is returned.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                NoteModel note = new NoteModel();
                note.setNoteID(cursor.getInt(nrKey));
                note.setAddressForest(cursor.getString(nrAddres));
                note.setNoteText(cursor.getString(nrNote));

                // Null and empty text both become a null date, so an empty string written by
                // replaceNotes reads back as null.
                if (!StringUtils.isNullOrEmpty(cursor.getString(nrCheckDate))) {

                    Date checkdate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrCheckDate));
                    note.setCheckDate(checkdate);

                } else {
                    note.setCheckDate(null);
                }

                note.setNoteUserType(cursor.getString(nrNoteUserType));
                note.setNoteType(cursor.getInt(nrNoteType));
                note.setNoteUuid(cursor.getString(nrNoteUuid));

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrNoteAddDate))) {

                    Date noteAddDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrNoteAddDate));
                    note.setNoteAddDate(noteAddDate);

                } else {
                    note.setNoteAddDate(null);
                }
                if (!StringUtils.isNullOrEmpty(cursor.getString(nrNoteModDate))) {

                    Date notemodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrNoteModDate));
                    note.setNoteModDate(notemodDate);

                } else {
                    note.setNoteModDate(null);
                }

                note.setPlanPos(cursor.getString(nrPlanPos));
                note.setPlanTypeCd(cursor.getString(nrPlanTypeCd));
                note.setMeasureCd(cursor.getString(nrMeasureCd));
                note.setActivityCd(cursor.getString(nrActivityCd));
                note.setBookingDate(cursor.getString(nrBookingDate));
                note.setTypSzac(cursor.getString(nrTypSzac));
                note.setRokSzac(cursor.getString(nrRokSzac));
                // getInt and getLong return 0 for a SQL NULL, so a missing number reads back as 0
                // rather than null.
                note.setNrRapt(cursor.getInt(nrNrRapt));
                note.setNrZlc(cursor.getInt(nrNrZlc));
                note.setNrZes(cursor.getLong(nrNrZes));
                note.setStockNr(cursor.getString(nrStockNr));
                note.setOrigDocumentNr(cursor.getString(nrOrigDocNr));
                note.setSubStockNr(cursor.getString(nrSubStockNr));
                // As with the integers, NULL quantities and dimensions read back as 0.
                note.setBeginQty(cursor.getFloat(nrBeginQty));
                note.setStockQty(cursor.getFloat(nrStockQty));
                note.setControlQty(cursor.getFloat(nrControlQty));
                note.setControlLenght(cursor.getFloat(nrControlLenght));
                note.setControlWidth(cursor.getFloat(nrControlWidth));
                note.setControlHeight(cursor.getFloat(nrControlHeight));
                note.setArtNr(cursor.getString(nrArtNr));
                note.setNoteOwner(cursor.getLong(nrNoteOwner));

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrSynchroDate))) {

                    Date noteSynchroDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrSynchroDate));
                    note.setNoteSynchroDate(noteSynchroDate);
                } else {
                    note.setNoteSynchroDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrSaveDate))) {

                    Date noteSaveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrSaveDate));
                    note.setNoteSaveDate(noteSaveDate);

                } else {
                    note.setNoteSaveDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRecommendationDate))) {
                    Date recommandationDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrRecommendationDate));
                    note.setRecommendationDate(recommandationDate);

                } else {
                    note.setRecommendationDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationDate))) {
                    Date realizationDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrRealizationDate));
                    note.setRealizationDate(realizationDate);

                } else {
                    note.setRealizationDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationstatus))) {
                    String realizationStatus = cursor.getString(nrRealizationstatus);
                    note.setRealizationStatus(realizationStatus);
                } else {
                    note.setRealizationStatus(null);
                }

                note.setRecommendation(cursor.getString(nrRealizationNote));
                note.setNoteUuid(cursor.getString(nrNoteUuid));
                note.setNoteOwnerName(cursor.getString(nrOwnerName));
                note.setNoteResponderName(cursor.getString(nrRespondersName));
                
                // These columns keep NULL apart from a stored value, so the model gets null
                // instead of 0 or false.
                if (cursor.isNull(forestSketchId)) {                    
                    note.setForestSketchId(null);
                } else {
                    Long fsId = cursor.getLong(forestSketchId);
                    note.setForestSketchId(Long.valueOf(fsId));
                }
                
                if (cursor.isNull(silpStatus)) {                    
                    note.setNoteSilpStatus(null);
                } else {
                    Integer noteSilpStatus = cursor.getInt(silpStatus);
                    // Only the stored value 1 means true; any other non-null number gives false.
                    note.setNoteSilpStatus(Boolean.valueOf(noteSilpStatus == 1 ? true :false));
                }
                if (cursor.isNull(silpContent)) {
                    note.setNoteSilpContent(null);
                } else {
                    note.setNoteSilpContent(cursor.getString(silpContent));
                }
                
                if (cursor.isNull(silpNr)) {
                    note.setNoteSilpNr(null);
                } else {
                    int silpNumber = cursor.getInt(silpNr);
                    note.setNoteSilpNr(Integer.valueOf(silpNumber));
                }

                if (cursor.isNull(docNr)) {
                    note.setNoteDocNr(null);
                } else {
                    String document = cursor.getString(docNr);
                    note.setNoteDocNr(document);
                }

                // Only NULL is checked here, so an empty string in this column reaches parse and
                // throws ParseException.
                if (cursor.getString(dateOfTimberCollection) == null) {
                    note.setDateOfTimberCollection(null);
                } else {

                    Date mDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(dateOfTimberCollection));
                    note.setDateOfTimberCollection(mDate);
                }
                notes.add(note);
                cursor.moveToNext();
                }

                return notes;
        } 
        
        /**
         * Updates every listed note in one transaction, matching rows by note_guid. Returns false
         * and rolls back every update if any statement throws SQLException; other exceptions pass
         * through and the finally block still ends the transaction. A note whose guid matches no
         * row changes nothing and raises no error.
         */
        public boolean replaceNotes(List<NoteModel> notes, boolean developerMode) {
		String LOG_TAG = "replaceNotes";
		// Day-only pattern shared by positions 3, 30 and 31; the datetime columns go through
		// bindDateTimeOrNull.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
		// The placeholder order in this SQL fixes the bind indexes below: 36 SET columns and the
		// guid at 37. Adding or moving a column means renumbering every bind after it.
		final SQLiteStatement statement = sqlDB
				.compileStatement("UPDATE notesTable SET "
						+ "adress_forest = ?, "
						+ "note_text = ?, "
						+ "check_date = ?, " 
						+ "note_add_date = ?, "
						+ "note_mod_date = ?, "
						+ "note_user_type = ?, "
						+ "plan_pos = ?, "
						+ "plan_type_cd = ?, "
						+ "measure_cd = ?, "
						+ "note_type = ?, "

						+ "activity_cd = ?, "
						+ "booking_date = ?, "
						+ "typ_szac = ?, "
						+ "rok_szac = ?, "
						+ "nr_rapt = ?, "
						+ "nr_zlc = ?, "
						+ "nr_zes = ?, "
						+ "stock_nr = ?, "
						+ "orig_document_nr = ?, "
						+ "sub_stock_nr = ?, "
						+ "begin_qty = ?, "
						+ "stock_qty = ?, "
						+ "control_qty = ?, "
						+ "control_lenght = ?, "
						+ "control_width = ?, "
						+ "control_height = ?, "
						+ "note_synchro_date = ?, "
						+ "note_save_date = ?, "
						 + "note_owner = ?, "
						 + "recommendation_date = ?, "
						 + "realization_date = ?, "
						 + "realization_note = ?, "
						 + "note_responder_name = ?, "
						 + "note_owner_name = ?, "
						 + "realization_status = ?, "
						 + "art_nr = ? "
						 
						+ " WHERE note_guid = ?;");
		try {
			
			sqlDB.beginTransaction();
			for (NoteModel note : notes) {
				
				if (developerMode) {
					logIfRequired(LOG_TAG, "replacing note " + note.getNoteUuid());					
				}
				
				// The same compiled statement is reused for every note, so old bindings are
				// cleared before binding the next one.
				statement.clearBindings();
				// bindString requires a non-null value, so the address, check date, owner name and
				// guid must be set on every note passed in.
				statement.bindString(1, note.getAddressForest()); 
				bindStringOrNull(statement, 2, note.getNoteText());
				statement.bindString(3, sdf.format(note.getCheckDate()));
				bindDateTimeOrNull(statement, 4, note.getNoteAddDate());
				bindDateTimeOrNull(statement, 5, note.getNoteModDate());
				bindStringOrNull(statement, 6, note.getNoteUserType());
				bindStringOrNull(statement, 7, note.getPlanPos());
				bindStringOrNull(statement, 8, note.getPlanTypeCd());
				bindStringOrNull(statement, 9, note.getMeasureCd());
                statement.bindLong(10, note.getNoteType());
				bindStringOrNull(statement, 11, note.getActivityCd());
				bindStringOrNull(statement, 12, note.getBookingDate());
				bindStringOrNull(statement, 13, note.getTypSzac());
				bindStringOrNull(statement, 14, note.getRokSzac());
                statement.bindLong(15, note.getNrRapt());
                statement.bindLong(16, note.getNrZlc());
                statement.bindLong(17, note.getNrZes());
				bindStringOrNull(statement, 18, note.getStockNr());
				bindStringOrNull(statement, 19, note.getOrigDocumentNr());
				bindStringOrNull(statement, 20, note.getSubStockNr());
				statement.bindDouble(21, note.getBeginQty());
				statement.bindDouble(22, note.getStockQty());
				statement.bindDouble(23, note.getControlQty());
				statement.bindDouble(24, note.getControlLenght());
				statement.bindDouble(25, note.getControlWidth());
				statement.bindDouble(26, note.getControlHeight());
				bindDateTimeOrNull(statement, 27, note.getNoteSynchroDate());
				bindDateTimeOrNull(statement, 28, note.getNoteSaveDate());
                statement.bindLong(29, note.getNoteOwner());
				
				// A missing recommendation date is stored as NULL, but a missing realization date
				// and status are stored as an empty string. Queries that test realization_date IS
				// NOT NULL therefore match these rows.
				if (note.getRecommendationDate() == null) {
					
					statement.bindNull(30);					
					
				} else {
					statement.bindString(30,
							sdf.format(note.getRecommendationDate()));
				}
				
				if (note.getRealizationDate() == null) {
					
					statement.bindString(31, "");					
					
				} else {
					statement.bindString(31,
							sdf.format(note.getRealizationDate()));
				}
				
				if (note.getRecommendation() == null) {
					
					statement.bindNull(32);					
					
				} else {
					statement.bindString(32, note.getRecommendation());
				}
				
				if (note.getNoteResponderName() == null) {
					
					statement.bindNull(33);					
					
				} else {					
					statement.bindString(33, note.getNoteResponderName());
				}

				statement.bindString(34, note.getNoteOwnerName());
				
				if (note.getRealizationStatus() == null) {
					
					statement.bindString(35, "");					
					
				} else {					
					statement.bindString(35, note.getRealizationStatus());
				}
				if (note.getArtNr() == null) {
					
					statement.bindString(36, "");					
					
				} else {					
					statement.bindString(36, note.getArtNr());
				}
				
				// The WHERE key; it comes last because it follows the 36 SET values in the SQL.
				statement.bindString(37, note.getNoteUuid());

				statement.execute();
			}
			
			sqlDB.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			
			if (developerMode) {
				logIfRequired(LOG_TAG, "SQLException details below");
			}
			
			if (developerMode) {
				logIfRequired(LOG_TAG, e);
			}
			return false;
		} finally {
			
			// Runs on success and on failure; without setTransactionSuccessful the whole batch is
			// rolled back.
			sqlDB.endTransaction();
			
		}
		
		return true;

	}
        
        private void bindStringOrNull(SQLiteStatement statement, int index,
			String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	/**
	 * Writes the same day-only text that notesFromCursor parses from the date columns.
	 */
	private void bindDateOrNull(SQLiteStatement statement, int index, Date date) {
		if (date == null) {
			statement.bindNull(index);
		} else {
			String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
			statement.bindString(index, dateString);
		}
	}

	/**
	 * Writes the same "yyyy-MM-dd HH:mm:ss" text that the readers parse, so text order matches
	 * time order for max() in getLastNote.
	 */
	private void bindDateTimeOrNull(SQLiteStatement statement, int index,
			Date date) {
		if (date == null) {
			statement.bindNull(index);
		} else {
			String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(date);
			statement.bindString(index, dateString);
		}
	}
        
        /**
         * Returns the guid and latest date among all notes, using the save date where the synchro
         * date is empty. The date is stored in the model's synchro date field even when it came
         * from the save date. Returns null when the table is empty or when either value is empty.
         */
        public NoteModel getLastNote() throws ParseException {
		
		// Latest of synchro date, falling back to save date when synchro date is empty
		final String query = "SELECT note_guid, max ("
				+ "(CASE WHEN length(trim(note_synchro_date))==0 OR note_synchro_date IS NULL THEN note_save_date ELSE note_synchro_date END)"
				+ ") as last_date FROM notesTable;";

		NoteModel model = new NoteModel();

		String check_date1 = null;
		String check_date2 = null;

		Cursor cursor = sqlDB.rawQuery(query, null);

		try {
			// An aggregate query always gives one row, so an empty table shows up as a null
			// last_date, which the check below catches.
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			// In SQLite a bare column next to max() takes its value from the row that held the
			// maximum.
			check_date1 = cursor.getString(cursor.getColumnIndex("note_guid"));
			check_date2 = cursor.getString(cursor.getColumnIndex("last_date"));
			
			if (StringUtils.isNullOrEmpty(check_date1)
					|| StringUtils.isNullOrEmpty(check_date2)) {
				return null;
			}
			
			model.setNoteUuid(check_date1);
			model.setNoteSynchroDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(check_date2));
			
		} finally {
                    if(cursor != null){
                        cursor.close();
                    }
		}

		return model;
	}
        
        /**
         * Sets the realization fields of the note with this local id. A null argument writes NULL;
         * an id that matches no row changes nothing.
         */
        public void addRecommendation(int id, String recommendationDate, String recommendationStatus, String desc)  {
                ContentValues cv = new ContentValues();
                cv.put("realization_date", recommendationDate);
                cv.put("realization_status", recommendationStatus);
                cv.put("realization_note", desc);
                sqlDB.update("notesTable", cv, "note_id = " + id, null);
        }
        
        /**
         * Lists notes owned by someone other than userId that have a realization date and were
         * never synced, limited further by the NoteTypesSupport condition. The cursor is closed
         * even when parsing throws.
         */
        public List<RecommendationModel> getRecommendations(long userId) throws ParseException {
		String source = NoteTypesSupport.prepareConditionToQueryRecommendation();
                
		final String query = 
                                "SELECT note_owner,note_id,note_guid,recommendation_date,realization_date,realization_status,realization_note "
				+ "FROM notesTable WHERE note_owner IS NOT " + userId + " AND note_synchro_date IS NULL  AND realization_date IS NOT NULL  AND " + source +";";

		Cursor cursor = sqlDB.rawQuery(query, null);
		
		try {			
		   return recommendationFromCursor(cursor);
		} finally {
		 cursor.close();
		}
	}
        
        /**
         * Uses the same filter as getRecommendations and also requires a save date; only whether
         * any row exists is reported.
         */
        public boolean hasRecommendationsToSync(long userId) {
		String source = NoteTypesSupport.prepareConditionToQueryRecommendation();		
		final String query = "SELECT note_id FROM notesTable WHERE note_owner IS NOT " + userId + " AND note_save_date IS NOT NULL  AND note_synchro_date IS NULL  AND realization_date IS NOT NULL  AND " + source + ";";
                
		Cursor cursor = sqlDB.rawQuery(query, null);
				
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
        
        /**
         * Returns true as soon as any listed guid matches a note that has been saved but not
         * synced. An empty collection gives false.
         */
        public boolean shouldHandleDisabledRecommendations(Collection<DisabledRecommendation> disabledRecommendations) {
		
		StringBuilder query = new StringBuilder();
		
		Cursor cursor = null;
                
		try {
			for (final DisabledRecommendation disabledRecommendation : disabledRecommendations) {
				// One builder is reused, so it is reset before each query is built.
				query.setLength(0);
				query.append("SELECT ");
				query.append("note_id");
				query.append(" FROM ");
				query.append("notesTable");
				query.append(" WHERE ");
				query.append("note_guid"); 
				query.append(" = ");
				query.append("? AND (");
				query.append("note_save_date"); 
				query.append(" IS NOT NULL AND ");
				query.append("note_synchro_date");
				query.append(" IS NULL )");
				
				// owner id 0 matches any owner; otherwise match the id and its negated form
				if (disabledRecommendation.getOwnerId() == 0) {
					query.append(';');												
				} else {
					
					query.append(" AND (");
					query.append("note_owner");
					query.append(" = ");
					query.append("? OR ");
					query.append("note_owner");
					query.append(" = ");
					query.append("? );");				
				}
				
				// The argument count must match the placeholders: one for owner id 0, three
				// otherwise.
				if (disabledRecommendation.getOwnerId() == 0) {
					cursor = sqlDB.rawQuery(query.toString(), new String[] {disabledRecommendation.getNoteUuid()});					
				} else {
					// The owner's id and its negation are both accepted, for example owner 5
					// matches note_owner 5 or -5.
					cursor = sqlDB.rawQuery(query.toString(), new String[] {disabledRecommendation.getNoteUuid(), String.valueOf(disabledRecommendation.getOwnerId()), String.valueOf(-1 * disabledRecommendation.getOwnerId())});
				}
				
				// On a match the method returns with the cursor still open, and the finally block
				// closes it.
				final boolean result = cursor.moveToFirst();
				
				if (result) {
					return true;
				}
				
				// Closed here because the next pass replaces the reference; the finally block then
				// closes the last cursor a second time, which is allowed.
				cursor.close();
			}
		} finally {
			if (cursor != null) {
			  cursor.close();
			}
		}
		
		return false;		
	}
        
        /**
         * Builds RecommendationModel objects from the recommendation query, with null or empty
         * dates and status mapped to null.
         */
        private List<RecommendationModel> recommendationFromCursor(Cursor cursor) throws ParseException { 
		
		int nrNoteuuid = cursor.getColumnIndex("note_guid");
		int nrRecommendationDate = cursor.getColumnIndex("recommendation_date");
		int nrRealizationDate = cursor.getColumnIndex("realization_date");
		int nrRealizationStatus = cursor.getColumnIndex("realization_status");
		int nrRealizationNote = cursor.getColumnIndex("realization_note");
		int nrNoteOwner = cursor.getColumnIndex("note_owner");
		
		List<RecommendationModel> notes = new ArrayList<RecommendationModel>();

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			RecommendationModel note = new RecommendationModel();

			if (!StringUtils
					.isNullOrEmpty(cursor.getString(nrRecommendationDate))) {
				Date recommandationDate;
				recommandationDate = new SimpleDateFormat("yyyy-MM-dd")
						.parse(cursor.getString(nrRecommendationDate));
				note.setRecommendationDate(recommandationDate);

			} else {
				note.setRecommendationDate(null);
			}

			if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationDate))) {
				Date realizationDate;
				realizationDate = new SimpleDateFormat("yyyy-MM-dd")
						.parse(cursor.getString(nrRealizationDate));
				note.setRealizationDate(realizationDate);

			} else {
				note.setRealizationDate(null);
			}
			if (!StringUtils
					.isNullOrEmpty(cursor.getString(nrRealizationStatus))) {

				String realizationStatus = cursor
						.getString(nrRealizationStatus);
				note.setRealizationStatus(realizationStatus);

			} else {
				note.setRealizationStatus(null);
			}
			
			note.setRealizationNote(cursor.getString(nrRealizationNote));
			note.setNoteUuid(cursor.getString(nrNoteuuid));
			note.setNoteOwnerId(cursor.getLong(nrNoteOwner));

			notes.add(note);
			cursor.moveToNext();
		}

		return notes;
	}
        
        /**
         * Returns "app_ver <name> app_code  <code>", or "" when the version name is empty or the
         * package is not found.
         */
        public String getNotesVersion() {
		
		String version ="";
		try {
			if (!StringUtils.isNullOrEmpty(dbContext
					.getPackageManager().getPackageInfo(
							dbContext.getPackageName(), 0).versionName)) {
				version = "app_ver " + (dbContext
						.getPackageManager().getPackageInfo(
								dbContext.getPackageName(), 0).versionName + " app_code  "+
						(dbContext.getPackageManager()
						.getPackageInfo(dbContext.getPackageName(), 0).versionCode));

	 
		  }
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		return version;
	}
        
        /**
         * Moves every note owned by oldOwnerId to newOwnerId. The ids are bound as text, and
         * SQLite converts them by column affinity before comparing.
         */
        public void updateNotesOwner(long oldOwnerId, long newOwnerId) {
		
		final SQLiteStatement statement = sqlDB.compileStatement("UPDATE notesTable SET note_owner =? WHERE note_owner =?;");

		statement.bindString(1, String.valueOf(newOwnerId));
		statement.bindString(2, String.valueOf(oldOwnerId));
		statement.execute();
		
		statement.close();
	}
}
