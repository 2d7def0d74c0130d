package fr.pribevan.cobblehunt.config;

import java.nio.file.Path;

/** Bait search settings from cobblehunt-bait-scoring.json, published through a volatile field. */
public final class BaitScoringConfig {
    private static final String FILE_NAME = "cobblehunt-bait-scoring.json";
    private static volatile Values values = Values.of(new Data());

    private BaitScoringConfig() {}

    public static void load(Path configDir) {
        values = Values.of(ConfigFiles.load(configDir.resolve(FILE_NAME), Data.class, Data::new));
    }

    /** The same ingredient may fill several slots of a trio, as Cobblemon's campfire pot allows. */
    public static boolean isAllowDuplicatesInTrio() {
        return values.allowDuplicatesInTrio();
    }

    /** Ingredient budget of the first pass: the best pre-scored baits kept. */
    public static int getTopKCandidates() {
        return values.topKCandidates();
    }

    /** File layout; field initialisers are the defaults. */
    private static final class Data {
        boolean allowDuplicatesInTrio = true;
        int topKCandidates = 12;
    }

    private record Values(boolean allowDuplicatesInTrio, int topKCandidates) {
        static Values of(Data data) {
            return new Values(data.allowDuplicatesInTrio, Math.max(1, data.topKCandidates));
        }
    }
}
