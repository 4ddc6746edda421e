package ss.tracks;

/** What a rescan to-do item does (TodoRunner carries it out). */
public enum TrackTodoAction {
    AddTrack, DeleteTrack, DeleteFile, RemoveLink, RemoveDuplicateLink, UpdateITunesTrack, Modified;
}
