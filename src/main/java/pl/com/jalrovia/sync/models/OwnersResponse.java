/*
 * Carries two collections side by side: RecommendationKey entries under noteOwners and
 * DisabledRecommendation entries. The no-argument constructor leaves both null. The two-argument
 * constructor stores the given sets by reference, and the setters accept any Collection.
 */
package pl.com.jalrovia.sync.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class OwnersResponse {

    private Collection<RecommendationKey> noteOwners;
    private Collection<DisabledRecommendation> disabledRecommendation;

    public OwnersResponse() {
    }

    public OwnersResponse(Set<RecommendationKey> noteOwners, Set<DisabledRecommendation> disabledRecommendation) {
        this.noteOwners = noteOwners;
        this.disabledRecommendation = disabledRecommendation;
    }


    public Collection<RecommendationKey> getNoteOwners() {
        return noteOwners;
    }

    /**
     * Returns the field itself when it is null or already a List; otherwise it copies the elements
     * into a new ArrayList in the collection's iteration order. A Set therefore yields a List,
     * though the declared return type is still Collection.
     */
    public Collection<RecommendationKey> getNoteOwnersAsList() {
        return noteOwners == null || noteOwners instanceof List ? noteOwners : new ArrayList<>(noteOwners);
    }

    public void setNoteOwners(Collection<RecommendationKey> noteOwners) {
        this.noteOwners = noteOwners;
    }

    public Collection<DisabledRecommendation> getDisabledRecommendation() {
        return disabledRecommendation;
    }

    public void setDisabledRecommendation(Collection<DisabledRecommendation> disabledRecommendation) {
        this.disabledRecommendation = disabledRecommendation;
    }

    @Override
    public String toString() {
        return "OwnersResponse{" +
                "noteOwners=" + noteOwners +
                ", disabledRecommendation=" + disabledRecommendation +
                '}';
    }

}
