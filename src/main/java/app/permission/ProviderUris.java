/*
 * Holds fixed content URIs for a single content provider authority, each naming a path under that
 * authority. An interface is used, so every constant is implicitly public static final: callers
 * read them by name, and any implementing class can use them unqualified. Several paths come in
 * pairs, an internal form and an _external form with the same stem, so one data set is reachable
 * through two parallel sets of URIs.
 */
package app.permission;

import android.net.Uri;

public interface ProviderUris {

    /**
     * The bare authority with no path segment. providerRootAlt parses exactly the same string, so
     * the two are equal Uri values and either can stand in for the other.
     */
    Uri providerRoot = Uri.parse("content://com.dallenia.provider");

    Uri contentItems = Uri.parse("content://com.dallenia.provider/content_items");

    Uri planItems = Uri.parse("content://com.dallenia.provider/plan_items");

    Uri vnotes = Uri.parse("content://com.dallenia.provider/vnotes");

    Uri vnotesNoDeleteFolder =
            Uri.parse("content://com.dallenia.provider/vnotes_no_delete_folder");

    Uri vnotesMime = Uri.parse("content://com.dallenia.provider/vnotes_mime");

    Uri vnotesMimeInbox = Uri.parse("content://com.dallenia.provider/vnotes_mime_inbox");

    Uri vnotesMimeGuid = Uri.parse("content://com.dallenia.provider/vnotes_mime_guid");

    Uri changes = Uri.parse("content://com.dallenia.provider/changes");

    Uri vnotesMimeJoin = Uri.parse("content://com.dallenia.provider/vnotes_mime_join");

    /**
     * Bulk operations get their own paths instead of sharing the vnotes path with a parameter, so
     * the operation is chosen by the URI alone.
     */
    Uri vnotesDeleteBulkList =
            Uri.parse("content://com.dallenia.provider/vnotes_delete_bulk_list");

    Uri vnotesNoDeleteFolderBulkList =
            Uri.parse("content://com.dallenia.provider/vnotes_no_delete_folder_bulk_list");

    Uri vnotesDeleteBulkQuery =
            Uri.parse("content://com.dallenia.provider/vnotes_delete_bulk_query");

    Uri vnotesEmptyDirectory =
            Uri.parse("content://com.dallenia.provider/vnotes_empty_directory");

    Uri vnotesRestoreToInbox =
            Uri.parse("content://com.dallenia.provider/vnotes_restore_to_inbx");

    Uri vnotesQueryRangeById =
            Uri.parse("content://com.dallenia.provider/vnotes_query_range_by_id");

    Uri vnotesBulkUpdate =
            Uri.parse("content://com.dallenia.provider/vnotes_bulk_update");

    /**
     * Content items and plan items each get four single-operation paths (update, insert, delete
     * and query), next to the generic contentItems and planItems tables.
     */
    Uri avatarContentItemUpdate =
            Uri.parse("content://com.dallenia.provider/avatar_content_item_update");

    Uri avatarContentItemInsert =
            Uri.parse("content://com.dallenia.provider/avatar_content_item_insert");

    Uri avatarContentItemDelete =
            Uri.parse("content://com.dallenia.provider/avatar_content_item_delete");

    Uri avatarContentItemQuery =
            Uri.parse("content://com.dallenia.provider/avatar_content_item_query");

    Uri avatarPlanItemUpdate =
            Uri.parse("content://com.dallenia.provider/avatar_plan_item_update");

    Uri avatarPlanItemInsert =
            Uri.parse("content://com.dallenia.provider/avatar_plan_item_insert");

    Uri avatarPlanItemDelete =
            Uri.parse("content://com.dallenia.provider/avatar_plan_item_delete");

    Uri avatarPlanItemQuery =
            Uri.parse("content://com.dallenia.provider/avatar_plan_item_query");

    Uri providerRootAlt = Uri.parse("content://com.dallenia.provider");

    /**
     * The external set covers only part of the internal one: vnotes, its mime, guid and join
     * views, changes, and the bulk-delete list and query paths. It also adds an sdcard-mounted
     * path that has no internal counterpart.
     */
    Uri vnotesExternal = Uri.parse("content://com.dallenia.provider/vnotes_external");

    Uri vnotesMimeExternal =
            Uri.parse("content://com.dallenia.provider/vnotes_mime_external");

    Uri vnotesMimeGuidExternal =
            Uri.parse("content://com.dallenia.provider/vnotes_mime_guid_external");

    Uri changesExternal = Uri.parse("content://com.dallenia.provider/changes_external");

    Uri vnotesMimeJoinExternal =
            Uri.parse("content://com.dallenia.provider/vnotes_mime_join_external");

    Uri vnotesDeleteBulkListExternal = Uri.parse(
            "content://com.dallenia.provider/vnotes_delete_bulk_list_external");

    Uri vnotesDeleteBulkQueryExternal = Uri.parse(
            "content://com.dallenia.provider/vnotes_delete_bulk_query_external");

    Uri vnotesSdcardMountedExternal = Uri.parse(
            "content://com.dallenia.provider/vnotes_sdcard_mounted_external");

}
