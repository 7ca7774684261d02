package com.qualenix.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Serializable holder of folder and file paths and names, plus added and removed paths. Every list
 * is null until initLists.
 */
public class DropboxLists implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize after the class changes.
     */
    static final long    serialVersionUID = -8173645209300224578L;
    /**
     * Static, so it is shared by all instances and never serialized with them.
     */
    public static Comparator<String> sortOrder = new StringComparator();
    private ArrayList<String> folderPaths = null;
    private ArrayList<String> filePaths = null;
    private ArrayList<String> folderNames = null;
    private ArrayList<String> fileNames = null;
    private ArrayList<String> removedPaths = null;
    private ArrayList<String> addedPaths = null;

    /**
     * Return the live lists, not copies, and null before initLists.
     * The fields keep the names stored in dbmgr.dat; the getters say what each list holds:
     * folderNames the files to download, fileNames the paths to delete on Dropbox, addedPaths the
     * entries deleted on Dropbox that still exist here (removedPaths: such folders).
     */
    public ArrayList<String> getDownloadPaths(){return folderNames;}
    public ArrayList<String> getFilePaths(){return filePaths;}
    public ArrayList<String> getFolderPaths(){return folderPaths;}
    public ArrayList<String> getDeletePaths(){return fileNames;}

    public ArrayList<String> getRemovedEntryPaths(){return addedPaths;}
    public ArrayList<String> getRemovedPaths(){return removedPaths;}

    /**
     * Creates missing lists and trims existing ones without touching their contents, so it can run
     * repeatedly or after deserialization.
     */
    public void initLists(){
        if(folderPaths == null){
            folderPaths  = new ArrayList<String>();
        }else{
            folderPaths.trimToSize();
        }

        if(filePaths == null){
            filePaths    = new ArrayList<String>();
        }else{
            filePaths.trimToSize();
        }

        if(folderNames == null) {
            folderNames  = new ArrayList<String>();
        }else{
            folderNames.trimToSize();
        }

        if(fileNames == null){
            fileNames    = new ArrayList<String>();
        }else{
            fileNames.trimToSize();
        }

        if(removedPaths == null){
            removedPaths = new ArrayList<String>();
        }else{
            removedPaths.trimToSize();
        }

        if(addedPaths == null){
            addedPaths   = new ArrayList<String>();
        }else{
            addedPaths.trimToSize();
        }
    }
}
