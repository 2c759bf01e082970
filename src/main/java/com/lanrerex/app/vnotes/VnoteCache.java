/*
 * Per-directory cache of vnote entries. vnoteIds holds the ordered ids, whose positions match the
 * rows of the data cursor passed to updateIndex. cacheItems maps each id to a CachedVnoteInfo,
 * filled lazily from a cursor row by fillCacheItem and, when needed, from mime rows by
 * updateMimeInfo. Callers normally run updateIndex with a cursor, then read by position through
 * loadAt, loadPosition, getItemAt or getOrLoadItem. prependVnote and removeId adjust the order for
 * single changes. Every method that touches the collections synchronizes on one static LOCK shared
 * by all instances, so caches for different directories also serialize against each other.
 */
package com.lanrerex.app.vnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.http.StringUtil;
import app.vtr.XmlResponseParser;
import mms.MessageEntry;
import mms.VnoteInfo;
import mms.VnotesDbUtils;

import java.util.Hashtable;
import java.util.Vector;

public class VnoteCache implements ProviderUris, BaseColumns
{

    /**
     * Static and shared by all instances; it is assigned in the static initializer at the end of
     * the class. Java monitors are reentrant, so methods holding it can call other locked methods
     * here.
     */
    private static final Object LOCK;
    /**
     * Position i in this list corresponds to row i of the cursor last given to updateIndex;
     * getOrLoadItem and loadPosition depend on that alignment.
     */
    Vector<Integer> vnoteIds;
    Hashtable<Integer, CachedVnoteInfo> cacheItems;

    /**
     * Selects the internal or external provider URIs and the query filters used by this cache.
     */
    int dirId;


    public VnoteCache(int dirId) {
        vnoteIds = new Vector<Integer>();
        cacheItems = new Hashtable<Integer, CachedVnoteInfo>();

        this.dirId = dirId;
        DebugLog.logDebug(71, "new cache mDirId: " + this.dirId);
    }

    /**
     * Copies the entry's fields into cacheItem under the lock. Returns false when the entry has no
     * file name or when a summary must be completed from mime data; in the second case
     * updateMimeInfo has already run before the return. Callers in this class call updateMimeInfo
     * themselves whenever the result is false.
     */
    public static boolean fillCacheItem(Context context, MessageEntry vnoteInfo, CachedVnoteInfo cacheItem) {
        synchronized (LOCK) {
            boolean result = true;
            int id = vnoteInfo.getRecordId();
            cacheItem.setVnoteId(id);

            cacheItem.setSender(vnoteInfo.getSenderMdn());
            cacheItem.setAddress(vnoteInfo.getSenderEmail());
            cacheItem.setContactName(vnoteInfo.getSenderName());
            cacheItem.setFolder(vnoteInfo.getFolderId());
            cacheItem.setFlags((int) vnoteInfo.getStatusFlags());
            final long timestamps[] = vnoteInfo.getTimestamps();
            cacheItem.setTimestamps(timestamps);
            cacheItem.setSenderId(vnoteInfo.getRecipientMdns());
            cacheItem.setRecipientId(vnoteInfo.getRecipientEmails());
            cacheItem.setForwardedBy(vnoteInfo.getPreviousSender());
            final String summary = vnoteInfo.getSummary();
            if (summary != null) {
                cacheItem.setSummary(summary);
            }

            long duration = vnoteInfo.getDuration();
            String messageKey = vnoteInfo.getFileName();
            // A one-slot array is used only for the two fixed keys below. Otherwise it is replaced
            // by the lookup result, which may be null and is still passed to setMessageKeys and
            // setFileNames.
            String messageKeys[] = new String[1];

            int mimeType = (int) vnoteInfo.getFileType();
            int status = (int) vnoteInfo.getStatusFlags();
            int transcribeStatus = (int) vnoteInfo.getTranscribeRate();
            int version = (int) vnoteInfo.getFileOrder();

            cacheItem.setDuration(duration);

            // These two literal keys are kept as the single message key instead of being looked up
            // by record id and folder.
            if ("AVATAR_WELCOME_MESSAGE_KEY".equals(messageKey) || "AVATAR_GETTING_STARTED_MESSAGE_KEY".equals(messageKey)) {
                messageKeys[0] = messageKey;
            } else {
                messageKeys = VnoteHelper.getFilenamesByType(context, id, vnoteInfo.getFolderId());
            }
            if (messageKeys != null)
            {
                for (int i = 0; i < messageKeys.length; i++) {
                    DebugLog.logDebug(6, "TransMsg: CM_VnoteCache.setAudioInfo calling CachedVnoteInfo.setVnoteFileNames for files in vnoteId %d '%s'", id, messageKeys[i]);
                }
            }
            // States get a single element, the entry's file type, which updateMimeInfo replaces
            // with one state per mime row.
            int mimeTypes[] = {mimeType};
            cacheItem.setStates(mimeTypes);
            cacheItem.setMessageKeys(messageKeys);
            cacheItem.setFileNames(messageKeys);

            XmlResponseParser.XmlResponse transcription = vnoteInfo.getTranscription();

            cacheItem.setTranscription(transcription);

            int isReadStatus = vnoteInfo.getPermaSave();
            cacheItem.setReadStatus(isReadStatus);

            int isImportant = vnoteInfo.getImportance();
            cacheItem.setImportance(isImportant);

            String mailboxId = vnoteInfo.getRecipientMdns();
            cacheItem.setMailboxId(mailboxId);

            // For example, timestamps {0, …} with a non-blank summary gives needSummary true, so
            // the result is false and mime info is reloaded here. A non-zero first timestamp with
            // an empty file name also gives false, but no reload happens here. A null timestamps
            // array never sets needSummary.
            boolean needSummary = timestamps != null && timestamps[0] == 0 && !StringUtil.isBlank(summary);
            if (TextUtils.isEmpty(messageKey) || needSummary) {
                result = false;
                if (needSummary)
                    updateMimeInfo(context, vnoteInfo.getRecordId(), vnoteInfo.getFolderId(), cacheItem);
            }

            return result;
        }
    }

    /**
     * Queries the external or internal mime URI for this vnote id, chosen by whether the directory
     * is external, and reads one slot per mime row. Column 0 gives the duration, column 2 the
     * state, column 3 both the message key and the file name, and column 5 the version. The
     * duration stored is VnoteManager.firstPositive over those per-row durations. A null cursor
     * leaves info unchanged.
     */
    public static void updateMimeInfo(Context context, int vnoteId, int dir_id, CachedVnoteInfo info) {
        synchronized (LOCK) {
            Uri uri;
            if (VnoteHelper.isExternalDirectory(dir_id))
            {
                uri = Uri.withAppendedPath(ProviderUris.vnotesMimeExternal, Integer.toString(vnoteId));
            }
            else
            {
                uri = Uri.withAppendedPath(ProviderUris.vnotesMime, Integer.toString(vnoteId));
            }

            DebugLog.logDebug(71, "updateVnoteCache VN_EVENT_VNOTEADDED query executed");
            Cursor mimeCursor = context.getContentResolver().query(uri, VnoteHelper.MIME_COLUMNS, null, null, null);
            DebugLog.logDebug(71, "updateVnoteCache VN_EVENT_VNOTEADDED query finished");

            if (mimeCursor != null)
            {
                int count = mimeCursor.getCount();
                // Arrays are sized from getCount, so two mime rows give two keys and two states;
                // if moveToFirst fails they keep null and zero entries.
                int[] states = new int[count];
                String[] messageKeys = new String[count];
                long durations[] = new long[count];
                int versions[] = new int[count];
                String fileNames[] = new String[count];
                int flags[] = new int[count];
                if (mimeCursor.moveToFirst()) {
                    int index = 0;
                    do
                    {
                        messageKeys[index] = mimeCursor.getString(3);
                        states[index] = mimeCursor.getInt(2);
                        durations[index] = mimeCursor.getInt(0);
                        versions[index] = mimeCursor.getInt(5);
                        flags[index] = mimeCursor.getInt(6);
                        fileNames[index] = mimeCursor.getString(3);
                        index++;
                    }
                    while (mimeCursor.moveToNext());
                }
                // The cursor is closed before the setters run, since every value has already been
                // copied into the arrays.
                mimeCursor.close();

                long duration = VnoteManager.firstPositive(durations);
                info.setDuration(duration);
                info.setStates(states);
                for (int i = 0; i < count; i++) {
                    DebugLog.logDebug(6, "TransMsg: CM_VnoteCache.setMimeInfo calling CachedVnoteInfo.setVnoteFileNames for files in vnoteId %d '%s'", vnoteId, messageKeys[i]);

                }
                info.setMessageKeys(messageKeys);
                info.setExtras(versions);
                info.setFileNames(fileNames);
            }
        }
    }

    /**
     * Empties both the order and the cached items, so the next positional load must rebuild the
     * index from a cursor.
     */
    public void clear() {
        synchronized (LOCK) {
            cacheItems.clear();
            vnoteIds.clear();
        }
    }

    /**
     * Removing through Integer.valueOf removes by value; remove(int) on the Vector would remove by
     * position instead.
     */
    public void removeId(int vnoteId) {
        synchronized (LOCK) {
            DebugLog.logDebug(71, "VnotePositions, dirId = %d, remove [%d]: %d", dirId, vnoteIds.indexOf(vnoteId), vnoteId);
            vnoteIds.remove(Integer.valueOf(vnoteId));
            cacheItems.remove(Integer.valueOf(vnoteId));
        }
    }

    /**
     * Rebuilds only the id order from column 0 of each row, keeping cached items. With a null or
     * empty cursor the order stays empty.
     */
    public void updateIndex(Cursor dataCursor) {
        synchronized (LOCK) {
            vnoteIds.clear();
            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    DebugLog.logDebug(71, "VnotePositions adding %d vnoteIds", dataCursor.getCount());
                    do {
                        Integer id = dataCursor.getInt(0);
                        vnoteIds.addElement(id);

                    } while (dataCursor.moveToNext());
                } else if (dataCursor.getCount() != 0) {
                    DebugLog.logError(71, "UpdateIndex failed to move to first. Count " + dataCursor.getCount());
                }
            }
        }
    }

    /**
     * Moves the id to the front without duplicating it, shifting the positions of the other ids by
     * one, then stores info through putItem.
     */
    public void prependVnote(int vnoteId, CachedVnoteInfo info) {
        synchronized (LOCK) {
            if (vnoteIds.contains(vnoteId)) {
                vnoteIds.remove(Integer.valueOf(vnoteId));
            }
            vnoteIds.add(0, Integer.valueOf(vnoteId));

            int index = vnoteIds.indexOf(vnoteId);
            DebugLog.logDebug(71, "VnotePositions, dirId = %d, add [%d]: %d", dirId, index, vnoteId);

            putItem(vnoteId, info);
        }
    }

    /**
     * Blanks the contact name of every cached item that has a sender; items with an empty sender
     * keep their name.
     */
    public void clearSenderNames() {
        synchronized (LOCK) {
            DebugLog.logDebug(0, "Contacts: clearSenderNames: %d items", cacheItems.size());
            for (CachedVnoteInfo info : cacheItems.values()) {
                if (TextUtils.isEmpty(info.getSender()))
                    continue;
                DebugLog.logDebug(0, "Contacts: clearSenderNames was '%s'", info.getContactName());
                info.setContactName("");
            }
        }
    }

    /**
     * Returns null for an out-of-range position and also for an indexed id that has not been
     * loaded into cacheItems yet.
     */
    public CachedVnoteInfo getItemAt(int position) {
        synchronized (LOCK) {
            if (vnoteIds.isEmpty() || position >= vnoteIds.size() || position < 0)
                return null;

            Integer vnoteId = vnoteIds.elementAt(position);
            return cacheItems.get(vnoteId);
        }
    }

    /**
     * Status of the cached entry, or -1 when the id is not cached.
     */
    public int getStatus(int vnoteId) {
        CachedVnoteInfo info = getItemById(vnoteId);
        return info != null ? info.getStatus() : -1;
    }

    public CachedVnoteInfo getItemById(int vnoteId) {
        synchronized (LOCK) {
            return cacheItems.get(vnoteId);
        }
    }

    /**
     * When the id is not cached, finds its position in vnoteIds and reads the cursor row at that
     * position. The cursor must therefore be the one the index was built from. Returns null when
     * the id is not indexed. The new item is put into the map before it is filled.
     */
    public CachedVnoteInfo getOrLoadItem(int vnoteId, Cursor dataCursor, Context context) {

        synchronized (LOCK) {
            CachedVnoteInfo info = cacheItems.get(vnoteId);
            if (info == null) {
                int index = vnoteIds.isEmpty() ? -1 : vnoteIds.indexOf(vnoteId);
                if (index == -1) {
                    return null;
                }
                info = new CachedVnoteInfo();
                cacheItems.put(vnoteId, info);
                dataCursor.moveToPosition(index);
                VnoteInfo vnoteInfo = VnoteHelper.readVnoteFromCursor(dataCursor);
                if (!fillCacheItem(context, vnoteInfo, info)) {
                    updateMimeInfo(context, vnoteInfo.getRecordId(), dirId, info);
                }

            }

            return info;
        }
    }

    /**
     * Counts indexed ids, which can exceed the number of loaded items.
     */
    public int size() {
        synchronized (LOCK) {
            return vnoteIds.size();
        }
    }

    /**
     * Returns -1 for an out-of-range index.
     */
    public int getIdAt(int index) {
        synchronized (LOCK) {
            if (vnoteIds.isEmpty() || index >= vnoteIds.size() || index < 0)
                return -1;
            DebugLog.logDebug(71, "VnotePositions dirId = %d, getId at [%d]", dirId, index);
            return vnoteIds.elementAt(index).intValue();
        }
    }

    /**
     * Linear scan from position 0, returning the first matching position or -1 when the id is
     * absent or the list is empty.
     */
    public int indexOfId(int vnoteId) {
        synchronized (LOCK) {
            if (vnoteIds.isEmpty()) {
                return -1;
            } else {
                int i = 0;
                do {
                    if (i >= vnoteIds.size())
                        return -1;
                    if (vnoteIds.elementAt(i).intValue() == vnoteId)
                        return i;
                    i++;
                } while (true);
            }
        }
    }

    /**
     * Same as loadPosition without copying the result into a caller-supplied item.
     */
    public boolean loadAt(int position, Cursor dataCursor, Context context) {
        synchronized (LOCK) {
            return loadPosition(position, dataCursor, null, context);
        }
    }

    /**
     * Returns true only when a new item was created and the cursor row at position was read into
     * it. Returns false for a null or closed cursor, a position still out of range after
     * reindexing, an already cached item, or a failed moveToPosition. For example, position 3 with
     * two indexed ids triggers updateIndex; a cursor with five rows then brings the index to five,
     * and loading continues.
     */
    public boolean loadPosition(int position, Cursor dataCursor, CachedVnoteInfo info, Context context) {
        if (dataCursor == null) {
            DebugLog.logError(71, "load: dataCursor null");
            return false;
        }

        if (dataCursor.isClosed()) {
            DebugLog.logDebug(71, "load: dataCursor.isClosed");
            return false;
        }

        synchronized (LOCK) {
            boolean isLoadedInCache = true;

            // An out-of-range position triggers a rebuild of the order from the cursor before
            // giving up.
            if (vnoteIds.isEmpty() || position >= vnoteIds.size() || position < 0) {
                updateIndex(dataCursor);
                DebugLog.logDebug(71, "load: UpdateIndex returned with m_Data.size()=" + vnoteIds.size());
                if (vnoteIds == null || vnoteIds.isEmpty() || position >= vnoteIds.size() || position < 0) {
                    DebugLog.logError(71, "load: VnotePositions, load position is out of range: position = %d m_Data.size()=%s", position, vnoteIds == null ? "null" : String.valueOf(vnoteIds.size()));
                    return false;
                }
            }

            Integer vnoteId = vnoteIds.elementAt(position);

            CachedVnoteInfo cacheItem = cacheItems.get(vnoteId);
            if (null == cacheItem) {
                cacheItem = new CachedVnoteInfo();
                cacheItems.put(vnoteId, cacheItem);
            } else {
                // Here false marks that nothing is loaded from the cursor, because the id already
                // has a cached item.
                isLoadedInCache = false;
                DebugLog.logVerbose(71, "load: cacheItem already in mCacheItems for vnoteId %d", vnoteId);
            }

            // Only a newly created cache item is filled from the cursor
            if (isLoadedInCache) {
                if (dataCursor.moveToPosition(position)) {

                    VnoteInfo vnoteInfo = VnoteHelper.readVnoteFromCursor(dataCursor);
                    DebugLog.logDebug(71, "load: getVnoteInfo returned vnoteInfo %s", vnoteInfo);

                    if (!fillCacheItem(context, vnoteInfo, cacheItem)) {
                        DebugLog.logDebug(71, "load: setAudioInfo returned false");
                        updateMimeInfo(context, vnoteInfo.getRecordId(), dirId, cacheItem);
                    } else {
                        DebugLog.logDebug(71, "load: setAudioInfo returned true");
                    }
                } else {
                    DebugLog.logDebug(71, "load: bMoveToPositionOk false isLoadedInCache false");
                    // The empty item created above stays in cacheItems even though no row was read
                    // into it.
                    isLoadedInCache = false;
                }
            } else {
                DebugLog.logDebug(71, "load: isLoadedInCache null");
            }

            // info receives a copy of the cached item whether or not it was just loaded.
            if (info != null) {
                DebugLog.logDebug(71, "load: calling info.set() in load() in CM_VnoteCache class");
                info.copyFrom(cacheItem);
            }

            // getItemAt takes LOCK again, which the reentrant monitor allows; the position is
            // known to be in range at this point.
            if (getItemAt(position).getVnoteId() == 0)
                DebugLog.logError(71, "load: vnoteid is 0 at position %d", position);
            return isLoadedInCache;
        }
    }

    /**
     * Both branches leave newInfo mapped to vnoteId; they differ only in the log message.
     */
    public void putItem(int vnoteId, CachedVnoteInfo newInfo) {
        synchronized (LOCK) {
            CachedVnoteInfo info = cacheItems.get(vnoteId);
            if (info == null) {
                cacheItems.put(vnoteId, newInfo);
                DebugLog.logDebug(71, "CacheItems, put [" + vnoteId + "]");
            } else {
                cacheItems.replace(vnoteId, newInfo);
                DebugLog.logDebug(71, "CacheItems, replace [" + vnoteId + "]");
            }
        }
    }

    public void putItemDirect(int vnoteId, CachedVnoteInfo newInfo) {
        synchronized (LOCK) {
            cacheItems.put(vnoteId, newInfo);
        }
    }

    /**
     * Builds the selection by concatenating dirId and vnoteId, with _id=record_id matching vnote
     * rows to their mime rows in the join. External directories and every other folder except 6
     * require is_deleted=0 plus the exclude-intro clause; folder 6 accepts any is_deleted value
     * except 2. The caller owns and must close the returned cursor.
     */
    public Cursor queryVnote(Context context, int vnoteId, String requries[]) {

        Cursor cursor;
        synchronized (LOCK) {
            ContentResolver resolver = context.getContentResolver();
            DebugLog.logDebug(71, "Vnote Query for ID: " + vnoteId);
            final String filter = VnotesDbUtils.getExcludeIntroClause();
            if (VnoteHelper.isExternalDirectory(dirId)) {
                cursor = resolver.query(ProviderUris.vnotesMimeJoinExternal, requries, "dir_id=" + dirId +
                        " AND _id=" + vnoteId + " AND is_deleted=0 AND " + filter + " AND _id=record_id", null, null);
            } else {
                if (dirId == 6)
                    // folder 6: no intro-message filter in this query
                    cursor = resolver.query(ProviderUris.vnotesMimeJoin, requries, "dir_id=" + dirId +
                            " AND _id=" + vnoteId + " AND is_deleted!=2 AND _id=record_id", null, null);
                else
                    cursor = resolver.query(ProviderUris.vnotesMimeJoin, requries, "dir_id=" + dirId +
                            " AND _id=" + vnoteId + " AND is_deleted=0 AND " + filter + " AND _id=record_id", null, null);

            }
            DebugLog.logDebug(71, "Vnote Query ended");
        }
        return cursor;
    }

    /**
     * Returns rows with ids in the inclusive range vnoteIdFrom..vnoteIdTo, ordered by _id. This
     * query always uses the internal range URI, with no branch for external directories.
     */
    public Cursor queryVnoteRange(Context context, int vnoteIdFrom, int vnoteIdTo, String requires[]) {

        Cursor cursor;
        synchronized (LOCK) {
            ContentResolver resolver = context.getContentResolver();
            DebugLog.logDebug(71, "Vnote Query for ID: " + vnoteIdFrom + " to " + vnoteIdTo);
            if (dirId == 6)
                // folder 6: no intro-message filter in this query
                cursor = resolver.query(ProviderUris.vnotesQueryRangeById, requires, "dir_id=" + dirId +
                        " AND _id>=" + vnoteIdFrom +
                        " AND _id<=" + vnoteIdTo + " AND is_deleted!=2", null, "_id");
            else
                cursor = resolver.query(ProviderUris.vnotesQueryRangeById, requires, "dir_id=" + dirId +
                        " AND _id>=" + vnoteIdFrom +
                        " AND _id<=" + vnoteIdTo + " AND is_deleted=0 AND " + VnotesDbUtils.getExcludeIntroClause(), null, "_id");
            DebugLog.logDebug(71, "Vnote Range Query ended");
        }
        return cursor;
    }

    static {
        LOCK = new Object();
    }

}
