/*
 * Keeps a queue of notification records in the item store under the database id a subclass
 * supplies. Each record is serialized as three ints (message id, timestamp, flags) followed by two
 * modified-UTF-8 strings (recipient, subject). The record at index 0 is the active one: its bytes
 * sit in rawRecord and its decoded values in the public fields, and a non-null rawRecord is what
 * marks an active record. createNotice appends records, while deleteActive removes index 0 and
 * loadActive promotes the next one. hasNotification and deleteMatching check recipients against a
 * high-notification string kept in the settings slot given by getSlot.
 */
package app.mms;

import app.config4.ConfigManager;
import app.db.ItemStore;
import app.telephony.ByteBufferHolder;
import app.telephony.IntHolder;
import app.logging.DebugLog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class NotificationStore {
   protected ConfigManager settings; /* Configuration settings are stored here */
   protected ItemStore database; /* Stored notification records */

   /**
    * Bytes of the active record at index 0; null means none is cached, which createNotice,
    * loadActive and deleteActive all test or assert.
    */
   protected byte[] rawRecord;
   /**
    * Decoded copies of the active record's fields, reset to 0 or null whenever rawRecord is
    * cleared.
    */
   public int msgId;
   public int timestamp;
   public int flags;
   public String recipient;
   public String subject;

   public NotificationStore() {
      settings = ConfigManager.getInstance(); // Get pointer to configuration
                                              // settings
      database = ItemStore.getInstance(); // Get pointer to the item store
      rawRecord = null;
      msgId = 0;
      timestamp = 0;
      flags = 0;
      recipient = null;
      subject = null;
   }

   /**
    * Settings slot whose string at index 0 holds the high-notification recipient, read by
    * hasNotification and written by deleteMatching.
    */
   public abstract int getSlot();

   /**
    * Item-store id under which every record of this store is added, counted, loaded and deleted.
    */
   public abstract short getDbId();

   /**
    * Called by hasNotification when the recipient compares equal to the high-notification string.
    */
   public abstract void notifyHighNotification(String recipient);

   /**
    * Writes fields in the order that loadActive and the recipient scans read them back. A null
    * recipient or subject makes writeUTF throw NullPointerException, which is not caught here. A
    * string over 65535 encoded bytes raises an IOException, which is only logged.
    */
   public final void createNotice(int msgId, int timestamp, int flags,
         String recipient, String subject) 
   {
      DataOutputStream outputStream = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      int recordLength = 0;

      outputStream = new DataOutputStream(byteStream);

      try {
         outputStream.writeInt(msgId);
         outputStream.writeInt(timestamp);
         outputStream.writeInt(flags);
         outputStream.writeUTF(recipient);
         outputStream.writeUTF(subject);
         outputStream.flush();
      }
      catch (IOException e) {
         DebugLog.logError(33,
               "CM+MMN Create Del Notice Exception: "
                     + e.toString());
      }

      /* Write all items to the database */
      byte[] data = byteStream.toByteArray();
      recordLength = data.length;

      IntHolder wIdHolder = new IntHolder();

      DebugLog.assertCondition(database.addItemData(this.getDbId(),
            wIdHolder, data, recordLength, null, null, null));

      // If an active record is already cached, the new record queues behind it. Otherwise the
      // store is expected to hold just this record, so it sits at index 0 and is cached as active
      // without a reload.
      if (this.rawRecord != null) {
         DebugLog.assertCondition(database.getItemCount(getDbId()) > 1);
      }
      else {
         DebugLog.assertCondition(database.getItemCount(getDbId()) == 1);
         this.rawRecord = data;
         this.msgId = msgId;
         this.timestamp = timestamp;
         this.flags = flags;
         this.recipient = recipient;
         this.subject = subject;
      }

   }

   /**
    * Orders nulls first, then by length, and compares text case-insensitively only for strings of
    * the same length, so 0 means both are null or they are equal ignoring case. Example: ("zz",
    * "aaa") gives -1 from the lengths alone, ("abc", "ABD") gives a negative value from
    * compareToIgnoreCase, and (null, "a") gives -1.
    */
   protected final int compareNullable(String string1, String string2) {
      int strcmpResultValue = 0;

      if ((string1 == null) && (string2 == null)) {
         strcmpResultValue = 0;
      }
      else if (string1 == null) {
         strcmpResultValue = -1;
      }
      else if (string2 == null) {
         strcmpResultValue = 1;
      }
      else // compare non null strings
      {
         int temp1Length = string1.length();
         int temp2Length = string2.length();
         if (temp1Length < temp2Length) {
            strcmpResultValue = -1;
         }
         else if (temp1Length > temp2Length) {
            strcmpResultValue = 1;
         }
         else {
            strcmpResultValue = string1.compareToIgnoreCase(string2);
         }
      }

      return strcmpResultValue;
   }

   public final boolean hasActive() {
      return (this.rawRecord == null) ? false : true;
   }

   public final boolean hasNotification(String recipient) {
      boolean entry_found = false;

      // The stored high-notification string, null when none is set.
      String highNotify = settings.getStringOr(getSlot(), 0, null);

      int strcmpValue = this.compareNullable(recipient, highNotify);

      // A match here, including both values being null, triggers the subclass callback and counts
      // as found before any record is inspected.
      if (strcmpValue == 0) {
         String nullStringLogLine = "null";
         
         if (highNotify != null) { // replace value
            nullStringLogLine = highNotify;
         }
         
         DebugLog.logDebug(33,
               "CM+MMN High Notification "
                     + nullStringLogLine);

         this.notifyHighNotification(
               recipient);
         entry_found = true;
      }
      else if (this.rawRecord != null) { /*
                                          * Only check if there is an
                                           notification
                                          */

         if (this.recipient.equalsIgnoreCase(recipient)) {
            entry_found = true;
         }
         else {
            /* Check all other entries, skipping the active one at index 0 */
            int count = database.getItemCount(getDbId());

            // Index 0 is the active record, already compared above, so the scan starts at 1. It
            // stops at the first record whose recipient, read after skipping the three leading
            // ints, equals the argument ignoring case. A null argument never matches a stored
            // record.
            for (int i = 1; (i < count) && !entry_found; i++) {
               IntHolder wIdHolder = new IntHolder(0);
               DebugLog.assertCondition(
               database.indexToId(getDbId(),
                     (short)i, wIdHolder));

               ByteBufferHolder bufHolder = new ByteBufferHolder(0);
               DebugLog.assertCondition(
               database.loadItemById(getDbId(),
                     (short)wIdHolder.value, bufHolder));

               DataInputStream inputStream = null;
               ByteArrayInputStream byteStream = new ByteArrayInputStream(
                     bufHolder.data);

               inputStream = new DataInputStream(byteStream);
               try {
                  inputStream.readInt();
                  inputStream.readInt();
                  inputStream.readInt();
                  String entryStr = inputStream.readUTF();
                  if (entryStr.equalsIgnoreCase(recipient)) {
                     entry_found = true;
                  }
               }
               catch (IOException e) {
                  // A record that cannot be parsed is logged and the scan goes on with the next
                  // index.
                  DebugLog.logError(33,
                        "CM+MMN Error reading notification from database.");
               }
            }
         }
      }
      return entry_found;
   }

   public final void deleteActive() {
      DebugLog.assertCondition(rawRecord != null);

      // The cache is cleared before the delete so that loadActive, which asserts rawRecord is
      // null, can promote the next record.
      this.rawRecord = null;
      this.msgId = 0;
      this.timestamp = 0;
      this.flags = 0;
      this.recipient = null;
      this.subject = null;

      IntHolder wIdHolder = new IntHolder(0);

      // Index 0 is translated to the item id that deleteItemById needs; after the delete, the
      // former index 1 becomes index 0.
      DebugLog.assertCondition(database.indexToId(getDbId(),
            (short)0, wIdHolder));
      short id = (short)wIdHolder.value;
      DebugLog.logDebug(33, "CM+MMN DeleteActive wDbId " + id);
      DebugLog.assertCondition(database.deleteItemById(getDbId(), id));
      this.loadActive();
   }

   /**
    * Caches the record at index 0, or leaves the cache empty when the store holds nothing; callers
    * must clear rawRecord first.
    */
   protected final void loadActive() {
      DebugLog.assertCondition(this.rawRecord == null);

      if (database.getItemCount(getDbId()) == 0) {
         return;
      }

      IntHolder wIdHolder = new IntHolder(0);

      DebugLog.assertCondition(database.indexToId(getDbId(),
            (short)0, wIdHolder));

      short id = (short)wIdHolder.value;

      ByteBufferHolder bufHolder = new ByteBufferHolder(0);
      /* Load oldest record into cache */
      DebugLog.assertCondition(database.loadItemById(getDbId(),
            (short)wIdHolder.value, bufHolder));

      // rawRecord is set before parsing, so a record that fails to parse still counts as active,
      // with the fields read so far filled in.
      this.rawRecord = bufHolder.data;

      /* Get the object out of the record. */
      DataInputStream inputStream = null;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.rawRecord);

      inputStream = new DataInputStream(byteStream);

      try {

         this.msgId = inputStream.readInt();
         this.timestamp = inputStream.readInt();
         this.flags = inputStream.readInt();
         this.recipient = inputStream.readUTF();
         this.subject = inputStream.readUTF();

         DebugLog.logDebug(33,
               "CM+MMN Oldest wDbId" + id + " "
                     + this.recipient);            

      }
      catch (IOException e) {

         DebugLog.logError(33, "CM+MMN Error reading notification from database.");
         
      }
   }

   /**
    * Requires an active record. When its recipient differs from the stored high-notification
    * string, that recipient becomes the new high-notification string, and each queued record after
    * index 0 with the same recipient is deleted. The active record itself is left for
    * deleteActive.
    */
   public final void deleteMatching() {
      DebugLog.assertCondition(
            (this.rawRecord != null));

      String highNotify = settings.getStringOr(getSlot(), 0, null);

      String nullStringLogLine = "null";
      
      if (highNotify != null) { // replace value
         nullStringLogLine = highNotify;
      }
      
      DebugLog.logDebug(33,
            "CM+MMN High Notification "
                  + nullStringLogLine);
      
      int strcmpValue = this.compareNullable(recipient, highNotify);

      if (strcmpValue != 0) {
         /* Store the active recipient as the high notification */
         settings.putString(getSlot(),
               0, recipient);

         /* Check all other entries and delete those with the same recipient */
         int count = database.getItemCount(getDbId());

         // Deleting shifts later records down one index, so i and count are both decremented to
         // examine the same index again. Example: count 4 with a match at i = 1 deletes it, then
         // the loop returns to i = 1 with count 3.
         for (int i = 1; i < count; i++) {

            IntHolder wIdHolder = new IntHolder(0);
            DebugLog.assertCondition(database.indexToId(getDbId(),
                  (short)i, wIdHolder));

            ByteBufferHolder bufHolder = new ByteBufferHolder(0);
            DebugLog.assertCondition(database.loadItemById(getDbId(),
                  (short)wIdHolder.value, bufHolder));

            DataInputStream inputStream = null;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(
                  bufHolder.data);

            inputStream = new DataInputStream(byteStream);
            try {
               inputStream.readInt();
               inputStream.readInt();
               inputStream.readInt();
               String entryStr = inputStream.readUTF();
               // Equality here follows compareNullable: same length and equal ignoring case.
               strcmpValue = this.compareNullable(entryStr,
                     recipient);
               if (strcmpValue == 0) {
                  boolean deleted = database.deleteItemById(getDbId(),
                              (short)wIdHolder.value);
                  DebugLog.assertCondition(deleted);
                  if (deleted) {
                     i--;
                     count--;
                  }

               }
            }
            catch (IOException e) {
                  DebugLog.logError(33, "CM+MMN Error reading notification from database.");

            }
         }

      }
      else {
         // Reaching here means compareNullable returned 0, so a non-null recipient equals the
         // stored string ignoring case.
         DebugLog.assertCondition(recipient.equalsIgnoreCase(
               highNotify));
      }

   }
}
