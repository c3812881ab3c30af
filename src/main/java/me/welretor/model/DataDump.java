package me.welretor.model;

import java.util.List;

/**
 * The event's data as the server sends it on a data sync (admin/datasync): everything changed since the
 * last sync (all of it on the first one). Disabled objects are to be deleted.
 */
public class DataDump extends BaseModel {

    private static final long serialVersionUID = 1L;

    private List<ListConfig> lists;
    private List<Filter> filters;
    private List<FilterGroup> filterGroups;
    private List<UserGroup> userGroups;
    private List<Survey> surveys;
    private List<SurveyQuestion> surveyQuestions;
    private List<Item> items;
    private List<ItemRelationship> itemRelationships;
    private List<ItemFile> itemFiles;
    private List<File> files;
    private List<Poll> polls;
    private List<SurveyItemMapping> surveyItemMappings;
    private List<SurveyListMapping> surveyListMappings;
    private List<BeaconMessage> beaconMessages;
    private List<Badge> badges;
    private List<MapLevel> mapLevels;

    public List<ListConfig> getLists() {
        return lists;
    }

    public void setLists(List<ListConfig> lists) {
        this.lists = lists;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public List<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(List<FilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }

    public void setSurveys(List<Survey> surveys) {
        this.surveys = surveys;
    }

    public List<SurveyQuestion> getSurveyQuestions() {
        return surveyQuestions;
    }

    public void setSurveyQuestions(List<SurveyQuestion> surveyQuestions) {
        this.surveyQuestions = surveyQuestions;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<ItemRelationship> getItemRelationships() {
        return itemRelationships;
    }

    public void setItemRelationships(List<ItemRelationship> itemRelationships) {
        this.itemRelationships = itemRelationships;
    }

    public List<ItemFile> getItemFiles() {
        return itemFiles;
    }

    public void setItemFiles(List<ItemFile> itemFiles) {
        this.itemFiles = itemFiles;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public List<Poll> getPolls() {
        return polls;
    }

    public void setPolls(List<Poll> polls) {
        this.polls = polls;
    }

    public List<SurveyItemMapping> getSurveyItemMappings() {
        return surveyItemMappings;
    }

    public void setSurveyItemMappings(List<SurveyItemMapping> surveyItemMappings) {
        this.surveyItemMappings = surveyItemMappings;
    }

    public List<SurveyListMapping> getSurveyListMappings() {
        return surveyListMappings;
    }

    public void setSurveyListMappings(List<SurveyListMapping> surveyListMappings) {
        this.surveyListMappings = surveyListMappings;
    }

    public List<BeaconMessage> getBeaconMessages() {
        return beaconMessages;
    }

    public void setBeaconMessages(List<BeaconMessage> beaconMessages) {
        this.beaconMessages = beaconMessages;
    }

    public List<Badge> getBadges() {
        return badges;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    public List<MapLevel> getMapLevels() {
        return mapLevels;
    }

    public void setMapLevels(List<MapLevel> mapLevels) {
        this.mapLevels = mapLevels;
    }
}
