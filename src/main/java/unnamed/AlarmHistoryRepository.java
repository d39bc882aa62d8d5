/*
 * Two process-wide caches of paged history share this class: getInstance serves alarms and
 * getAnnouncementCache serves announcements, each with its own maps, so the same key in both never
 * collides. A screen reads a key's items through getList or a typed view of it and appends a
 * fetched page. It then records the page number and the total with setPage and setTotalPages,
 * while clear drops all three for a key. Every method that touches the maps is synchronized on the
 * instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the pages of history already fetched (alarms, announcements), under a key made of the
 * profile id and the filter, e.g. "1001true" for the missed ones: the items, the last page
 * fetched and the number of pages the server has.
 */
public final class AlarmHistoryRepository {

    private static final AlarmHistoryRepository instance = new AlarmHistoryRepository();
    /** The announcements' pages, kept apart: their keys are the alarms' (profile id + filter). */
    private static final AlarmHistoryRepository announcements = new AlarmHistoryRepository();
    private final Map<String, ArrayList<Object>> lists = new HashMap<>();
    private final Map<String, Integer> pages = new HashMap<>();
    private final Map<String, Integer> totalPages = new HashMap<>();

    private AlarmHistoryRepository() {
    }

    public static AlarmHistoryRepository getInstance() {
        return instance;
    }

    public static AlarmHistoryRepository getAnnouncementCache() {
        return announcements;
    }

    /**
     * The items of the key, an empty list when none were fetched yet.
     */
    public synchronized ArrayList<Object> getList(String key) {
        // The empty list is created and stored on first read, so the list returned is the cached
        // one and adding to it changes what later calls see.
        ArrayList<Object> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(key, list);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<AlarmHistory> getAlarmHistoryList(String key) {
        // This casts the same list rather than a copy. The elements are not checked, so reading
        // one that is not an AlarmHistory throws ClassCastException.
        return (List<AlarmHistory>) (List<?>) getList(key);
    }

    @SuppressWarnings("unchecked")
    public List<AnnouncementHistory> getAnnouncements(String key) {
        return (List<AnnouncementHistory>) (List<?>) getList(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized void setList(String key, List<?> list) {
        // Copies the given list, so later changes to the caller's list do not reach the cache.
        lists.put(key, new ArrayList<>((List<Object>) list));
    }

    /**
     * Forgets the key's items and pages.
     */
    public synchronized void clear(String key) {
        lists.remove(key);
        pages.remove(key);
        totalPages.remove(key);
    }

    public synchronized int getPage(String key) {
        Integer page = pages.get(key);
        // Returns 0 for a key that was never set or has been cleared, and getTotalPages does the
        // same.
        return page == null ? 0 : page;
    }

    public synchronized void setPage(String key, int page) {
        pages.put(key, page);
    }

    public synchronized int getTotalPages(String key) {
        Integer total = totalPages.get(key);
        return total == null ? 0 : total;
    }

    public synchronized void setTotalPages(String key, int total) {
        totalPages.put(key, total);
    }
}
