package vn.lanbevan.mobo.sdk.chat.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;

/**
 * The Class ModelManagement.
 */
public class ModelManagement {
    
    /** The instance. */
    private static ModelManagement instance = null;
    
    /** The hm chat messages. */
    private HashMap<String, DBModelChatMessage> hmChatMessages;
    
    /** The hm chat recents. */
    private HashMap<String, DBModelChatRecent> hmChatRecents;
    
    /** The hm friends. */
    private HashMap<Long, DBModelFriend> hmFriends;
    
    /** The hm group member. */
    private HashMap<String, DBModelGroupMember> hmGroupMember;
    
    /** The hm mobo admin. */
    private HashMap<String, DBModelMoboAdmin> hmMoboAdmin;
    
    /** The hm mobo message. */
    private HashMap<String, DBModelMoboMessage> hmMoboMessage;
    
    /**
     * Instantiates a new model management.
     */
    private ModelManagement() {
        hmChatMessages = new HashMap<String, DBModelChatMessage>();
        hmChatRecents = new HashMap<String, DBModelChatRecent>();
        hmFriends = new HashMap<Long, DBModelFriend>();
        hmGroupMember = new HashMap<String, DBModelGroupMember>();
        hmMoboAdmin = new HashMap<String, DBModelMoboAdmin>();
        hmMoboMessage = new LinkedHashMap<String, DBModelMoboMessage>();
    }
    
    /**
     * Gets the single instance of ModelManagement.
     *
     * @return single instance of ModelManagement
     */
    public static ModelManagement getInstance() {
        // Lazy creation with no synchronization; two threads reaching this check together can each
        // build an instance, and one of the caches is then lost.
        if (instance == null) {
            instance = new ModelManagement();
        }
        return instance;
    }
    
    /**
     * Adds the or update chat message.
     *
     * @param modelChatMessage the model chat message
     */
    public void addOrUpdateChatMessage(DBModelChatMessage modelChatMessage) {
      // Keyed by cid, so a message with an existing cid replaces the cached one instead of being
      // added twice.
      hmChatMessages.put(modelChatMessage.getCid(), modelChatMessage);
    }
    
    /**
     * Adds the or update chat recent.
     *
     * @param modelChatRecent the model chat recent
     */
    public void addOrUpdateChatRecent(DBModelChatRecent modelChatRecent) {
      hmChatRecents.put(modelChatRecent.getGroupId(), modelChatRecent);
    }
    
    /**
     * Adds the or update friend.
     *
     * @param modelFriend the model friend
     */
    public void addOrUpdateFriend(DBModelFriend modelFriend) {
      // Keyed by the long id; getFriend(long) autoboxes its argument, so lookups match on id
      // value.
      hmFriends.put(modelFriend.getId(), modelFriend);
    }
    
    /**
     * Adds the or update GroupMember.
     *
     * @param modelGroupMember the model group member
     */
    public void addOrUpdateGroupMember(DBModelGroupMember modelGroupMember) {
      // Keyed by group id, so only one member entry per group is kept and a later one for the same
      // group overwrites the earlier.
      hmGroupMember.put(modelGroupMember.getGroupId(), modelGroupMember);
    }
    
    /**
     * Adds the or update mobo admin.
     *
     * @param modelMoboAdmin the model mobo admin
     */
    public void addOrUpdateMoboAdmin(DBModelMoboAdmin modelMoboAdmin) {
      hmMoboAdmin.put(modelMoboAdmin.getAdminId(), modelMoboAdmin);
    }
    
    /**
     * Adds the or update mobo message.
     *
     * @param modelMoboMessage the model mobo message
     */
    public void addOrUpdateMoboMessage(DBModelMoboMessage modelMoboMessage) {
      hmMoboMessage.put(modelMoboMessage.getCid(), modelMoboMessage);
    }
    
    /**
     * Force update db.
     */
    public void forceUpdateDB() {
        // Group members are written first; each updateDB call returns early when its own map is
        // empty, so an empty cache leaves that table untouched.
        updateDBGroupMember();
        updateDBChatMessage();
        updateDBChatRecent();
        updateDBFriend();
        updateDBMoboAdmin();
        updateDBMoboMessage();
    }
    
    /**
     * Gets the chat message.
     *
     * @param cid the cid
     * @return the chat message
     */
    public DBModelChatMessage getChatMessage(String cid) {
        return hmChatMessages.get(cid);
    }
    
    /**
     * Gets the chat recent.
     *
     * @param groupId the group id
     * @return the chat recent
     */
    public DBModelChatRecent getChatRecent(String groupId) {
        return hmChatRecents.get(groupId);
    }
    
    /**
     * Gets the friend.
     *
     * @param id the id
     * @return the friend
     */
    public DBModelFriend getFriend(long id) {
        return hmFriends.get(id);
    }
    
    /**
     * Gets the GroupMember.
     *
     * @param groupId the group id
     * @return the group member
     */
    public DBModelGroupMember getGroupMember(String groupId) {
      return hmGroupMember.get(groupId);
    }
    
    /**
     * Gets the last DBModelMoboMessage by user ID.
     *
     * @param userId the user id
     * @return the last chat message
     */
    public DBModelMoboMessage getLastMoboMessage(String userId) {
      DBModelMoboMessage result = null;
      // Walks from the end of a snapshot built from the map values, so "last" means the most
      // recently inserted cid. Returns null when no message has this userId.
      ListIterator<DBModelMoboMessage> it = getListMoboMessage().listIterator(getListMoboMessage().size());
        
      while (it.hasPrevious()) {
        DBModelMoboMessage object = it.previous();
        if (object.getUserId().equals(userId)) {
          result = object;
          break;
        }
      }
      
      return result;
    }
    
    /**
     * Gets the list chat message.
     *
     * @return the list chat message
     */
    public List<DBModelChatMessage> getListChatMessage() {
        return new ArrayList<DBModelChatMessage>(hmChatMessages.values());
    }
    
    /**
     * Fills the given list with the chat recents.
     *
     * @param listData the list data
     */
    public void getListChatRecent(List<DBModelChatRecent> listData) {
      // The caller's list is cleared and refilled, so any items it held before are dropped.
      listData.clear();
      listData.addAll(hmChatRecents.values());
      int numberOfGroupChat = 0;
      int numberOfNotifications = 0;
      for (DBModelChatRecent object : hmChatRecents.values()) {
        // getIsRead is summed as an unread count; values of zero or below add nothing. Example:
        // entries with 3, 0 and 2 give a total of 5.
        if (object.getIsRead() > 0) {
          numberOfGroupChat += object.getIsRead();
        }
          
        // Group ids "1" and "2" are pulled to the head of the list in the order they are met;
        // numberOfNotifications counts how many slots at the front are taken.
        if ("2".equals(object.getGroupId())) {
          if (numberOfNotifications > 0) {
            // This item only carries id 1; indexOf finds a match only if DBModelChatRecent.equals
            // compares by id, and a result of -1 makes swap throw IndexOutOfBoundsException.
            DBModelChatRecent dummyItem = new DBModelChatRecent();
            dummyItem.setId(Long.valueOf("1"));
            Collections.swap(listData, listData.indexOf(object), 0);
            Collections.swap(listData, listData.indexOf(dummyItem), 1);
          } else {
            Collections.swap(listData, listData.indexOf(object), numberOfNotifications);
            numberOfNotifications++;
          }
        } else if ("1".equals(object.getGroupId())) {
          Collections.swap(listData, listData.indexOf(object), numberOfNotifications);
          numberOfNotifications++;
        }
      }
      
      // The unread total is pushed as a string each time the list is rebuilt.
      ModelMoboChat.getInstance().updateNumberOfChat(String.valueOf(numberOfGroupChat));
    }
    
    /**
     * Gets the list GroupMember.
     *
     * @return the list GroupMember
     */
    public List<DBModelGroupMember> getListGroupMember() {
      return new ArrayList<DBModelGroupMember>(hmGroupMember.values());
    }
    
    /**
     * Gets the list friend.
     *
     * @return the list friend
     */
    public List<DBModelFriend> getListFriend() {
        return new ArrayList<DBModelFriend>(hmFriends.values());
    }
    
    /**
     * Gets the list mobo admin.
     *
     * @return the list mobo admin
     */
    public List<DBModelMoboAdmin> getListMoboAdmin() {
        return new ArrayList<DBModelMoboAdmin>(hmMoboAdmin.values());
    }
    
    /**
     * Gets the list mobo message.
     *
     * @return the list mobo message
     */
    public List<DBModelMoboMessage> getListMoboMessage() {
        return new ArrayList<DBModelMoboMessage>(hmMoboMessage.values());
    }
    
    /**
     * Gets the mobo admin.
     *
     * @param adminId the admin id
     * @return the mobo admin
     */
    public DBModelMoboAdmin getMoboAdmin(String adminId) {
        return hmMoboAdmin.get(adminId);
    }
    
    /**
     * Gets the mobo message.
     *
     * @param cid the cid
     * @return the mobo message
     */
    public DBModelMoboMessage getMoboMessage(String cid) {
        return hmMoboMessage.get(cid);
    }
    
    /**
     * Gets the second last MoboMessage by user ID.
     *
     * @param userId the user id
     * @return the DBModelMoboMessage
     */
    public DBModelMoboMessage getSecondLastMoboMessage(String userId) {
      DBModelMoboMessage result = null;
      // Same reverse walk as getLastMoboMessage: the first match is skipped and the second is
      // returned; null when fewer than two messages have this userId.
      ListIterator<DBModelMoboMessage> it = getListMoboMessage().listIterator(getListMoboMessage().size());
        
      boolean isFirstInstance = false;
      while (it.hasPrevious()) {
        DBModelMoboMessage object = it.previous();
          if (object.getUserId().equals(userId)) {
            if (isFirstInstance) {
              result = object;
              break;
            } else {
              isFirstInstance = true;
            }
        }
      }
      
      return result;
    }
    
    /**
     * Load chat recent model.
     *
     * @param listChatRecentData the list chat recent data
     */
    public void loadChatRecentList(List<DBModelChatRecent> listChatRecentData) {
      for (DBModelChatRecent modelChatRecent : listChatRecentData) {
        addOrUpdateChatRecent(modelChatRecent);
      }
    }
    
    /**
     * Load friend model.
     *
     * @param listFriendData the list friend data
     */
    public void loadFriendList(List<DBModelFriend> listFriendData) {
      for (DBModelFriend modelFriend : listFriendData) {
        addOrUpdateFriend(modelFriend);
      }
    }
    
    /**
     * Load GroupMember model.
     *
     * @param listGroupMemberData the list GroupMember data
     */
    public void loadGroupMemberList(List<DBModelGroupMember> listGroupMemberData) {
      for (DBModelGroupMember modelGroupMember : listGroupMemberData) {
        addOrUpdateGroupMember(modelGroupMember);
      }
    }
    
    /**
     * Load mobo admin model.
     *
     * @param listMoboAdminData the list mobo admin data
     */
    public void loadMoboAdminList(List<DBModelMoboAdmin> listMoboAdminData) {
      for (DBModelMoboAdmin modelMoboAdmin : listMoboAdminData) {
        addOrUpdateMoboAdmin(modelMoboAdmin);
      }
    }
    
    /**
     * Load mobo message model.
     *
     * @param listMoboMessageData the list mobo message data
     */
    public void loadMoboMessageList(List<DBModelMoboMessage> listMoboMessageData) {
      for (DBModelMoboMessage modelMoboMessage : listMoboMessageData) {
        addOrUpdateMoboMessage(modelMoboMessage);
      }
    }
    
    /**
     * Refresh.
     */
    public void refresh() {
        // Clears only the in-memory caches; rows already written to the database stay.
        hmChatMessages.clear();
        hmChatRecents.clear();
        hmFriends.clear();
        hmGroupMember.clear();
        hmMoboAdmin.clear();
        hmMoboMessage.clear();
    }
    
    /**
     * Removes all DBModelMoboMessage
     * .
     *
     * @param userId the group id
     */
    public void removeAllMoboMessage(String userId) {
      // Loops over a copy, so removing from the map while looping does not throw
      // ConcurrentModificationException. It matches on getGroupId, though the parameter is called
      // userId.
      for (DBModelMoboMessage object : getListMoboMessage()) {
        if (object.getGroupId().equals(userId)) {
          removeMoboMessage(object.getCid());
        }
      }
    }
    
    /**
     * Removes the chat message.
     *
     * @param cid the cid
     * @return true, if successful
     */
    public boolean removeChatMessage(String cid) {
        return hmChatMessages.remove(cid) != null;
    }
    
    /**
     * Removes the DBModelMoboMessage
     * .
     *
     * @param cid the cid
     * @return true, if successful
     */
    public boolean removeMoboMessage(String cid) {
        return hmMoboMessage.remove(cid) != null;
    }
    
    /**
     * Removes the chat message by group id.
     *
     * @param groupId the group id
     * @return always false
     */
    public boolean removeChatMessageByGroupId(String groupId) {
      try {
        // Loops over a copy so entries can be removed from the map during the loop; a null group
        // id on a cached message raises an exception, which is logged and stops the loop.
        for (DBModelChatMessage object : getListChatMessage()) {
          if (object.getGroupId().equals(groupId)) {
            removeChatMessage(object.getCid());
          }
        }
      } catch (Exception e) {
        MoboLogger.getInstance().error("ModelManagement", "removeChatMessageByGroupId Error: " + e.getMessage());
      }
      
      // The result never reports whether anything was removed.
      return false;
    }
    
    /**
     * Removes the DBModelMoboMessage by cid.
     *
     * @param cids the chat message's cids
     */
    public void removeMoboMessageByCids(List<String> cids) {
      for (String cid : cids) {
        removeMoboMessage(cid);
      }
    }
    
    /**
     * Removes the chat recent.
     *
     * @param groupId the group id
     * @return true, if successful
     */
    public boolean removeChatRecent(String groupId) {
        return hmChatRecents.remove(groupId) != null;
    }
    
    /**
     * Removes the GroupMember.
     *
     * @param groupId the group id
     */
    public void removeGroupMember(String groupId) {
      hmGroupMember.remove(groupId);
    }
    
    /**
     * Update db chat message.
     */
    public void updateDBChatMessage() {
        if (!hmChatMessages.isEmpty()) {
          // All cached messages are saved before pruning, so those removed below remain in the
          // database.
          DatabaseService.addOrUpdateListChatMessage(getListChatMessage());
          try {
            String groupId = SessionManagement.getInstance().getCurGroupId();
            for (DBModelChatMessage object : getListChatMessage()) {
              // After saving, only the current group's messages stay cached. If the current group
              // id is "", every message with a non-empty group id is dropped.
              if (!object.getGroupId().equals(groupId)) {
                removeChatMessage(object.getCid());
              }
            }
          } catch (Exception e) {
            MoboLogger.getInstance().error("ModelManagement", "removeChatMessageByGroupId Error: " + e.getMessage());
          }
        }
    }
    
    /**
     * Update db chat recent.
     */
    public void updateDBChatRecent() {
        if (!hmChatRecents.isEmpty()) {
            // The table is wiped and rewritten from the cache, so rows that are in the database
            // but not in the cache are lost; when the cache is empty the table is left as it is.
            DatabaseService.deleteAllChatRecent();
            DatabaseService.addOrUpdateListChatRecent(new ArrayList<DBModelChatRecent>(hmChatRecents.values()));
        }
    }
    
    /**
     * Update db friend.
     */
    public void updateDBFriend() {
        if (!hmFriends.isEmpty()) {
            DatabaseService.addOrUpdateListFriend(getListFriend());
        }
    }
    
    /**
     * Update db GroupMember.
     */
    public void updateDBGroupMember() {
      if (!hmGroupMember.isEmpty()) {
        DatabaseService.deleteAllGroupMember();
        DatabaseService.addOrUpdateGroupMemberList(getListGroupMember());
      }
    }
    
    /**
     * Update db mobo admin.
     */
    public void updateDBMoboAdmin() {
        if (!hmMoboAdmin.isEmpty()) {
            DatabaseService.addOrUpdateListMoboAdmin(getListMoboAdmin());
        }
    }
    
    /**
     * Update db mobo message.
     */
    public void updateDBMoboMessage() {
        if (!hmMoboMessage.isEmpty()) {
          // Same delete-then-rewrite as chat recents: the table ends up holding exactly the cached
          // messages.
          DatabaseService.deleteAllMoboMessage();
          DatabaseService.addOrUpdateListMoboMessage(getListMoboMessage());
        }
    }
    
}
