/*
 * Holds, in final fields, the recommendations to encrypt together with the wrapped keys they may
 * match, as the single argument of RecommendationEncryptionTask.
 */
package pl.com.jalrovia.sync.encryption;

import java.util.List;

import pl.com.jalrovia.sync.models.RecommendationKey;
import pl.com.jalrovia.sync.models.RecommendationModel;

public class RecommendationEncryptInput {
    public final List<RecommendationModel> recommendation;
    public final List<RecommendationKey> recommendationKey;

    public RecommendationEncryptInput(List<RecommendationModel> recommendation, List<RecommendationKey> recommendationKey) {
        this.recommendation = recommendation;
        this.recommendationKey = recommendationKey;
    }

    /**
     * Its output is what the task writes to the detailed log before encrypting.
     */
    @Override
    public String toString() {
        return "RecommendationEncryptInput{" +
                "recommendation=" + recommendation +
                ", recommendationKey=" + recommendationKey +
                '}';
    }
}
