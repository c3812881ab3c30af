/*
 * Carries one data-sync payload as sixteen lists, one per kind of record, each exposed through a
 * plain getter. The class only holds the data. Nothing here sets the fields or writes them
 * anywhere, so the lists contain whatever was assigned to them before they are read.
 */
package me.welretor.model;

import java.util.List;

/**
 * The event's data as the server sends it on a data sync (admin/datasync): everything changed since the
 * last sync (all of it on the first one). Disabled objects are to be deleted.
 */
public class DataDump extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Each list is null unless something sets it. Unlike Configuration's getters, these getters do
     * not replace null with an empty list, so callers must check before iterating.
     */
    private List<ListConfig> lists;
    private List<Filter> filters;
    private List<FilterGroup> filterGroups;
    private List<UserGroup> userGroups;
    private List<Survey> surveys;
    private List<SurveyQuestion> surveyQuestions;
    private List<Item> items;
    private List<ItemRelationship> itemRelationships;
    private List<ItemFile> itemFiles;
    /**
     * File is a type of this package, not java.io.File, since java.io is not imported.
     */
    private List<File> files;
    private List<Poll> polls;
    private List<SurveyItemMapping> surveyItemMappings;
    private List<SurveyListMapping> surveyListMappings;
    private List<BeaconMessage> beaconMessages;
    private List<Badge> badges;
    private List<MapLevel> mapLevels;

    /**
     * Each getter returns the stored list itself, not a copy, so changes one caller makes are seen
     * by every later caller.
     */
    public List<ListConfig> getLists() {
        return lists;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }

    public List<SurveyQuestion> getSurveyQuestions() {
        return surveyQuestions;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<ItemRelationship> getItemRelationships() {
        return itemRelationships;
    }

    public List<ItemFile> getItemFiles() {
        return itemFiles;
    }

    public List<File> getFiles() {
        return files;
    }

    public List<Poll> getPolls() {
        return polls;
    }

    public List<SurveyItemMapping> getSurveyItemMappings() {
        return surveyItemMappings;
    }

    public List<SurveyListMapping> getSurveyListMappings() {
        return surveyListMappings;
    }

    public List<BeaconMessage> getBeaconMessages() {
        return beaconMessages;
    }

    public List<Badge> getBadges() {
        return badges;
    }

    public List<MapLevel> getMapLevels() {
        return mapLevels;
    }
}
