// Stand-in for Minecraft's EntityType: the kind of an entity, named by its registry id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<?> f_217014_ = of("allay");
    public static final EntityType<?> f_147039_ = of("axolotl");
    public static final EntityType<?> f_20550_ = of("bee");
    public static final EntityType<?> f_20551_ = of("blaze");
    public static final EntityType<?> f_20553_ = of("cat");
    public static final EntityType<?> f_20554_ = of("cave_spider");
    public static final EntityType<?> f_20555_ = of("chicken");
    public static final EntityType<?> f_20557_ = of("cow");
    public static final EntityType<?> f_20558_ = of("creeper");
    public static final EntityType<?> f_20559_ = of("dolphin");
    public static final EntityType<?> f_20562_ = of("drowned");
    public static final EntityType<?> f_20566_ = of("enderman");
    public static final EntityType<?> f_20568_ = of("evoker");
    public static final EntityType<?> f_20452_ = of("fox");
    public static final EntityType<?> f_20458_ = of("husk");
    public static final EntityType<?> f_20459_ = of("illusioner");
    public static final EntityType<?> f_20460_ = of("iron_golem");
    public static final EntityType<?> f_20504_ = of("mooshroom");
    public static final EntityType<?> f_20505_ = of("ocelot");
    public static final EntityType<?> f_20507_ = of("panda");
    public static final EntityType<?> f_20510_ = of("pig");
    public static final EntityType<?> f_20511_ = of("piglin");
    public static final EntityType<?> f_20512_ = of("piglin_brute");
    public static final EntityType<?> f_20513_ = of("pillager");
    public static final EntityType<?> f_20514_ = of("polar_bear");
    public static final EntityType<?> f_20517_ = of("rabbit");
    public static final EntityType<?> f_20518_ = of("ravager");
    public static final EntityType<?> f_20520_ = of("sheep");
    public static final EntityType<?> f_20524_ = of("skeleton");
    public static final EntityType<?> f_20479_ = of("spider");
    public static final EntityType<?> f_20481_ = of("stray");
    public static final EntityType<?> f_20482_ = of("strider");
    public static final EntityType<?> f_20492_ = of("villager");
    public static final EntityType<?> f_20493_ = of("vindicator");
    public static final EntityType<?> f_20494_ = of("wandering_trader");
    public static final EntityType<?> f_20495_ = of("witch");
    public static final EntityType<?> f_20497_ = of("wither_skeleton");
    public static final EntityType<?> f_20499_ = of("wolf");
    public static final EntityType<?> f_20501_ = of("zombie");
    public static final EntityType<?> f_20530_ = of("zombie_villager");
    public static final EntityType<?> f_20531_ = of("zombified_piglin");
    public static final EntityType<Player> f_20532_ = of("player");
    public static final EntityType<ItemEntity> f_20461_ = of("item");

    private final ResourceLocation id;

    private EntityType(ResourceLocation id) { this.id = id; }

    private static <T extends Entity> EntityType<T> of(String name) {
        return new EntityType<>(new ResourceLocation("minecraft", name));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return type.id; }

    /** Tag membership, read once per tag from data/<ns>/tags/entity_types/<path>.json on the classpath ("values" ids). */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // Each tag is read once and cached for the rest of the run, unlike the game, which rebinds
        // tags on every data reload and merges that tag's files from all packs; here only one
        // classpath file counts.
        return TAGS.computeIfAbsent(tag.location(), EntityType::readTag).contains(id.toString());
    }

    private static final java.util.Map<ResourceLocation, java.util.Set<String>> TAGS = new java.util.concurrent.ConcurrentHashMap<>();

    private static java.util.Set<String> readTag(ResourceLocation tag) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        String path = "data/" + tag.m_135827_() + "/tags/entity_types/" + tag.m_135815_() + ".json";
        try (java.io.InputStream in = EntityType.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return ids;
            var json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            // A "#ns:path" entry naming another tag stays a plain string here and is not expanded
            // into that tag's members, as the game does.
            for (var v : json.getAsJsonObject().getAsJsonArray("values")) ids.add(v.getAsString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return ids;
    }
}
