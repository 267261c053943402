package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.TeamStance;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server-side enforcement of claim permissions + claim protections. */
public class Protection {

    /** Admin/operator "bypass" mode: players in here skip claim checks (state-based). */
    public static final Set<UUID> BYPASS = new HashSet<>();

    /** Fire and fluid positions queued for removal at the end of the server tick. */
    private static final Map<ServerLevel, LongOpenHashSet> PENDING_REMOVAL = new HashMap<>();

    /** Fire and fluid positions placed by players this tick; these are not treated as spread. */
    private static final Set<BlockPos> PLAYER_PLACED = new HashSet<>();

    /** Clears all per-server state. */
    public static void reset() {
        // These sets are static, so they must be emptied between server runs in the same process.
        BYPASS.clear();
        PENDING_REMOVAL.clear();
        PLAYER_PLACED.clear();
    }

    // ── shared claim/territory queries ──────────────────────────────────────

    @Nullable
    private static RealmData data() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Null while no server is running; callers treat that as nothing to enforce.
        return s == null ? null : RealmData.get(s);
    }

    @Nullable
    private static Claim claimAt(Level level, BlockPos pos) {
        RealmData d = data();
        // An arithmetic shift floors toward negative infinity, so block x = -1 gives chunk -1 and
        // x = 31 gives chunk 1, matching vanilla chunk bounds.
        return d == null ? null : d.claimAt(RealmLogic.dimKey(level),
                ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** Same territory: same personal owner, or the same team (servers are never "same"). */
    private static boolean sameTerritory(RealmData d, @Nullable Claim claimA, @Nullable Claim claimB) {
        // Two unclaimed positions count as the same territory; an unclaimed and a claimed one
        // never do.
        if (claimA == null || claimB == null) return claimA == claimB;
        if (claimA.owner.equals(claimB.owner)) return true;
        // A server claim matches another claim only through an equal owner, never through a team.
        if (claimA.isServer() || claimB.isServer()) return false;
        UUID ta = d.teamOfClaim(claimA);
        // A claim with no team never matches by team, even against another teamless claim.
        return ta != null && ta.equals(d.teamOfClaim(claimB));
    }

    /** Map a block + current state to the protection flag it is governed by, or null if it isn't. */
    @Nullable
    private static ClaimFlag classify(Level level, BlockPos pos, BlockState state) {
        Block b = state.m_60734_();
        if (b instanceof DoorBlock || b instanceof TrapDoorBlock || b instanceof FenceGateBlock) return ClaimFlag.DOORS;
        if (b instanceof ButtonBlock || b instanceof LeverBlock || b instanceof DiodeBlock
                || b instanceof NoteBlock || b instanceof DaylightDetectorBlock || b instanceof BellBlock) {
            return ClaimFlag.SWITCHES;
        }
        BlockEntity be = level.m_7702_(pos);
        // Any block entity that is a Container or exposes an item handler counts as a container,
        // even when it opens no GUI.
        if (be instanceof Container || be != null && be.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) {
            return ClaimFlag.CONTAINERS;
        }
        // Only reached for blocks that are not doors or switches and hold no inventory.
        if (state.m_60750_(level, pos) != null) return ClaimFlag.CONTAINERS; // still opens a GUI
        return null;
    }

    /** Is this player allowed to perform the given protected action at this block position? Full rule stack. */
    public static boolean allowed(Player player, Level level, BlockPos pos, ClaimFlag flag) {
        // Client-side levels and non-server players are always allowed; enforcement is
        // server-only.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return true;
        return allowedAt(sp, level, new ChunkPos(pos), flag);
    }

    /**
     * Permission check for a chunk. Order: bypass/unclaimed → owner/team access → sanctioned raid
     * (not for TELEPORT) → ally or other flags.
     */
    public static boolean allowedAt(ServerPlayer p, Level level, ChunkPos cp, ClaimFlag flag) {
        RealmData d = RealmData.get(p.f_8924_);
        Claim c = d.claimAt(RealmLogic.dimKey(level), cp.m_45588_());
        // Unclaimed chunks and bypassing players pass before any team or flag lookups.
        if (c == null || BYPASS.contains(p.m_20148_())) return true;
        if (d.hasAccess(p.m_20148_(), c)) return true;
        // A sanctioned raid grants every flag except TELEPORT, so raiders cannot pearl or chorus
        // into the claim.
        if (flag != ClaimFlag.TELEPORT && Social.raidAllowed(d, p.m_20148_(), c)) return true;
        // Server claims never count as allied, so they always use otherFlags for outsiders.
        boolean ally = !c.isServer() && d.allied(d.teamOfClaim(c), d.playerTeam.get(p.m_20148_()));
        return flag.in(ally ? c.allyFlags : c.otherFlags);
}

    private static void deny(Player p, ClaimFlag flag) {
        p.m_5661_(Component.m_237110_("raffmansmap.msg.protected",
                Component.m_237115_(flag.langKey())), true);
    }

    // ── block interactions ──────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof Level level)) return;
        if (!allowed(e.getPlayer(), level, e.getPos(), ClaimFlag.BREAK)) {
            e.setCanceled(true);
            deny(e.getPlayer(), ClaimFlag.BREAK);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof Player player)) return;
        if (!(e.getLevel() instanceof Level level) || level.m_5776_()) return;
        if (!allowed(player, level, e.getPos(), ClaimFlag.PLACE)) {
            e.setCanceled(true);
            deny(player, ClaimFlag.PLACE);
            return;
        }
        // Fire and fluids placed by a player are marked so they aren't treated as spread from outside.
        BlockState s = e.getPlacedBlock();
        if (s.m_60734_() instanceof BaseFireBlock || !s.m_60819_().m_76178_()) {
            PLAYER_PLACED.add(e.getPos().m_7949_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        Level level = e.getLevel();
        if (level.m_5776_()) return;
        Player player = e.getEntity();
        BlockPos pos = e.getPos();

        // Buckets used on a block need PLACE both at the clicked block and at the adjacent cell.
        if (e.getItemStack().m_41720_() instanceof BucketItem) {
            // A missing face falls back to UP so the adjacent-cell check still has a target.
            Direction face = e.getFace() == null ? Direction.UP : e.getFace();
            if (!allowed(player, level, pos.m_121945_(face), ClaimFlag.PLACE)
                    || !allowed(player, level, pos, ClaimFlag.PLACE)) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
                deny(player, ClaimFlag.PLACE);
                return;
            }
            // Both cells touched by the bucket count as player-placed for this tick.
            PLAYER_PLACED.add(pos.m_121945_(face).m_7949_());
            PLAYER_PLACED.add(pos.m_7949_());
        }

        ClaimFlag flag = classify(level, pos, level.m_8055_(pos));
        if (flag == null) return;
        // Sneaking while holding a real item bypasses block UIs in vanilla (place-against-block);
        // with an EMPTY hand you keep opening GUIs, so a sneak-interaction can't sidestep CONTAINERS.
        if (player.m_6144_() && !e.getItemStack().m_41619_()) return;
        if (!allowed(player, level, pos, flag)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            deny(player, flag);
        }
    }

    /** Air-clicking with a bucket fires BucketItem.use directly — no block event exists for it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        Level level = e.getLevel();
        if (level.m_5776_() || !(e.getItemStack().m_41720_() instanceof BucketItem bucket)) return;
        Player player = e.getEntity();
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1).m_82490_(player.getBlockReach()));
        // When the bucket's fluid is Fluids.f_76191_, the ray stops at fluid source blocks so it
        // picks what would be scooped; otherwise it passes through fluids.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                bucket.getFluid() == Fluids.f_76191_ ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;

        // Check both the hit block and the adjacent cell the bucket may act on.
        BlockPos pos = hit.m_82425_();
        BlockPos next = pos.m_121945_(hit.m_82434_());
        if (allowed(player, level, pos, ClaimFlag.PLACE) && allowed(player, level, next, ClaimFlag.PLACE)) {
            PLAYER_PLACED.add(pos.m_7949_());
            PLAYER_PLACED.add(next.m_7949_());
            return;
        }
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        deny(player, ClaimFlag.PLACE);
        // The client may already have applied the bucket use, so its inventory is resent to undo
        // that.
        if (player instanceof ServerPlayer sp) sp.f_36096_.m_150429_(); // resync the client
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().m_5776_() || e.getTarget() instanceof Player) return;
        if (!allowed(e.getEntity(), e.getLevel(), e.getTarget().m_20183_(), ClaimFlag.ENTITIES)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            deny(e.getEntity(), ClaimFlag.ENTITIES);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (e.getLevel().m_5776_() || e.getTarget() instanceof Player) return;
        // Denies without a message; onEntityInteract sends one.
        if (!allowed(e.getEntity(), e.getLevel(), e.getTarget().m_20183_(), ClaimFlag.ENTITIES)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(AttackEntityEvent e) {
        Entity target = e.getTarget();
        Player player = e.getEntity();
        // Players are handled by the PvP rules and Enemy mobs may always be fought, so only other
        // entities need ENTITIES.
        if (player.m_9236_().m_5776_() || target instanceof Player || target instanceof Enemy) return;
        if (!allowed(player, player.m_9236_(), target.m_20183_(), ClaimFlag.ENTITIES)) {
            e.setCanceled(true);
            deny(player, ClaimFlag.ENTITIES);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPickup(EntityItemPickupEvent e) {
        Player player = e.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Checked at the item's position, not the player's.
        if (!allowed(player, player.m_9236_(), e.getItem().m_20183_(), ClaimFlag.PICKUP)) e.setCanceled(true);
    }

    /** Ender pearls need TELEPORT permission at the destination. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPearl(EntityTeleportEvent.EnderPearl e) {
        ServerPlayer p = e.getPlayer();
        // Checked at the destination chunk, not where the player stands.
        if (!allowedAt(p, p.m_9236_(), new ChunkPos(BlockPos.m_274561_(
                e.getTargetX(), e.getTargetY(), e.getTargetZ())), ClaimFlag.TELEPORT)) {
            e.setCanceled(true);
            deny(p, ClaimFlag.TELEPORT);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChorus(EntityTeleportEvent.ChorusFruit e) {
        // Only players are restricted; other entities eating chorus fruit teleport freely.
        if (!(e.getEntityLiving() instanceof ServerPlayer p)) return;
        if (!allowedAt(p, p.m_9236_(), new ChunkPos(BlockPos.m_274561_(
                e.getTargetX(), e.getTargetY(), e.getTargetZ())), ClaimFlag.TELEPORT)) {
            e.setCanceled(true);
            deny(p, ClaimFlag.TELEPORT);
        }
    }

    // ── PvP (player vs player) ──────────────────────────────────────────────

    /**
     * Player-vs-player rules: passive stances block fights between non-friends, and PvP-protected
     * claims block fights unless the teams are at war or the victim's team is aggressive.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLivingAttack(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        Entity src = e.getSource().m_7639_();
        // Projectile damage is attributed to the projectile's owner, so arrows follow the same
        // rules as melee.
        if (src instanceof Projectile proj) src = proj.m_19749_();
        if (!(src instanceof ServerPlayer attacker) || attacker == victim) return;
        // Bypass only helps the attacker; a bypassing victim is still protected.
        if (BYPASS.contains(attacker.m_20148_())) return;

        RealmData d = RealmData.get(victim.f_8924_);
        UUID attackerTeam = d.playerTeam.get(attacker.m_20148_());
        UUID victimTeam = d.playerTeam.get(victim.m_20148_());
        // Teammates and allies are exempt from the stance rules.
        boolean friends = attackerTeam != null && (attackerTeam.equals(victimTeam) || d.allied(attackerTeam, victimTeam));
        boolean stances = RAConfig.SERVER.stanceEnabled.get();
        if (stances && RAConfig.SERVER.passiveNoPvp.get() && !friends) {
            // The attacker's own passive stance is checked first, so that message wins when both
            // teams are passive.
            if (d.stanceOf(attackerTeam) == TeamStance.PASSIVE) {
                e.setCanceled(true);
                attacker.m_5661_(Component.m_237115_(
                        "raffmansmap.msg.pvp_own_passive"), true);
                return;
            }
            if (d.stanceOf(victimTeam) == TeamStance.PASSIVE) {
                e.setCanceled(true);
                attacker.m_5661_(Component.m_237110_(
                        "raffmansmap.msg.pvp_target_passive",
                        victim.m_36316_().getName()), true);
                return;
            }
        }

        // The claim is taken at the victim's position, not the attacker's.
        Claim c = d.claimAt(RealmLogic.dimKey(victim.m_9236_()), victim.m_146902_().m_45588_());
        if (c == null || !c.protects(ClaimProtect.PVP)) return;
        if (RAConfig.SERVER.warEnabled.get() && RAConfig.SERVER.warPvp.get() && d.atWar(attackerTeam, victimTeam)) return; // declared war opens the fight
        if (stances && RAConfig.SERVER.aggressiveExposed.get() && !friends
                && d.stanceOf(victimTeam) == TeamStance.AGGRESSIVE) return; // aggressive members are exposed even in claims
        e.setCanceled(true);
        attacker.m_5661_(Component.m_237115_("raffmansmap.msg.no_pvp"), true);
    }

    // ── explosions / mob griefing ───────────────────────────────────────────

    /** Strip protected blocks from an explosion: creepers/TNT neither break them nor chain-react into them. */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate e) {
        Level level = e.getLevel();
        if (level.m_5776_()) return;
        RealmData d = data();
        if (d == null) return;
        String dim = RealmLogic.dimKey(level);
        // Nothing to protect in a dimension without claims.
        if (d.claims(dim).isEmpty()) return;
        // Removing entries from the affected list keeps those blocks intact; the source's own
        // territory is not considered, so even the owner's TNT cannot break them.
        e.getAffectedBlocks().removeIf(pos -> {
            Claim c = d.claimAt(dim, ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            return c != null && c.protects(ClaimProtect.EXPLOSIONS);
        });
    }

    /** Deny mob griefing inside claims protected against it. */
    @SubscribeEvent
    public void onMobGriefing(EntityMobGriefingEvent e) {
        Entity ent = e.getEntity();
        if (ent == null || ent.m_9236_().m_5776_() || ent instanceof Player) return;
        // The claim is taken at the griefing entity's position, not at the blocks it would change.
        Claim c = claimAt(ent.m_9236_(), ent.m_20183_());
        if (c != null && c.protects(ClaimProtect.MOB_GRIEF)) e.setResult(Event.Result.DENY);
    }

    // ── pistons ──────────────────────────────────────────────────────────────

    /**
     * Cancels a piston move when any affected position (face, moved blocks and their destinations,
     * destroyed blocks) lies in a piston-protected claim of another territory than the piston's.
     */
    @SubscribeEvent
    public void onPiston(PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof Level level) || level.m_5776_()) return;
        RealmData d = data();
        if (d == null) return;
        String dim = RealmLogic.dimKey(level);
        Claim pistonClaim = d.claimAt(dim, ChunkPos.m_45589_(e.getPos().m_123341_() >> 4, e.getPos().m_123343_() >> 4));
        PistonStructureResolver helper = e.getStructureHelper();

        // When there is no helper, or helper.m_60422_() is false, the move is never cancelled.
        if (helper != null && helper.m_60422_()) {
            Direction dir = e.getDirection();
            // On retraction the moved blocks travel opposite to the facing direction, so
            // destinations are computed with the reversed direction.
            Direction move = e.getPistonMoveType() == PistonEvent.PistonMoveType.EXTEND ? dir : dir.m_122424_();
            List<BlockPos> check = new ArrayList<>();
            check.add(e.getFaceOffsetPos());
            for (BlockPos p : helper.m_60436_()) {
                check.add(p);
                check.add(p.m_121945_(move)); // where the moved block ends up
            }
            check.addAll(helper.m_60437_()); // blocks destroyed by the push
            for (BlockPos p : check) {
                Claim c = d.claimAt(dim, ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4));
                // A piston in unclaimed land never shares territory with a claim, so it may not
                // touch any piston-protected claim.
                if (c != null && c.protects(ClaimProtect.PISTONS) && !sameTerritory(d, pistonClaim, c)) {
                    e.setCanceled(true);
                    return;
                }
            }
            return; // whole structure stays within one territory → allowed
        }
    }

    // ── fire and fluids ─────────────────────────────────────────────────────

    @SubscribeEvent
    public void onNeighborNotify(BlockEvent.NeighborNotifyEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = e.getPos();
        BlockState state = e.getState();
        boolean fire = state.m_60734_() instanceof BaseFireBlock;
        FluidState fluid = state.m_60819_();
        if (!fire && fluid.m_76178_()) return;
        // Membership works by coordinates, so a mark set by onPlace or a bucket handler exempts
        // that cell until the end of the current server tick.
        if (PLAYER_PLACED.contains(pos)) return; // placed by a player this tick, not spread
        RealmData d = data();
        if (d == null) return;
        String dim = RealmLogic.dimKey(level);
        Claim c = d.claimAt(dim, ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (c == null) return;

        if (fire) {
            if (!c.protects(ClaimProtect.FIRE)) return;
            // Fire is queued rather than removed at once, so removal happens at the end of the
            // tick outside the event.
            queue(level, pos); // spread fire in a fire-protected claim is always removed
            return;
        }

        // Flowing fluid in a liquid-protected claim is removed when it is fed only by the same
        // fluid from another territory or from unclaimed land.
        if (!c.protects(ClaimProtect.LIQUIDS) || fluid.m_76170_()) return;
        boolean fromInside = false;
        boolean fromOutside = false;
        // DOWN is not inspected, so fluid below the cell never counts as feeding it.
        for (Direction dir : new Direction[]{Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos n = pos.m_121945_(dir);
            if (level.m_6425_(n).m_76178_()) continue;
            if (!level.m_6425_(n).m_76152_().m_6212_(fluid.m_76152_())) continue; // different fluid isn't a leak
            Claim nc = d.claimAt(dim, ChunkPos.m_45589_(n.m_123341_() >> 4, n.m_123343_() >> 4));
            if (sameTerritory(d, c, nc)) fromInside = true;
            else fromOutside = true; // wild, or other territory
        }
        // If any same-fluid neighbour lies in the same territory the flow is kept, even when
        // outside neighbours also feed it; with no same-fluid neighbour at all nothing is removed.
        if (!(fromOutside && !fromInside)) return; // only external-only flow is removed
        queue(level, pos);
    }

    /** Whether the claim at this position is protected against fire. */
    public static boolean fireProtected(Level level, BlockPos pos) {
        // Always false on the client.
        if (level.m_5776_()) return false;
        Claim c = claimAt(level, pos);
        return c != null && c.protects(ClaimProtect.FIRE);
    }

    private static void queue(ServerLevel level, BlockPos pos) {
        // Positions are packed into longs and unpacked with BlockPos.m_122022_ in onServerTick.
        PENDING_REMOVAL.computeIfAbsent(level, k -> new LongOpenHashSet()).add(pos.m_121878_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Cleared at END before the removal pass, so a player mark lasts for exactly the rest of
        // the tick in which it was set.
        PLAYER_PLACED.clear();
        if (PENDING_REMOVAL.isEmpty()) return;
        // Copy and clear before removing, so anything queued while blocks change goes into a fresh
        // map for the next tick instead of the map being iterated.
        Map<ServerLevel, LongOpenHashSet> copy = new HashMap<>(PENDING_REMOVAL);
        PENDING_REMOVAL.clear();
        for (var entry : copy.entrySet()) {
            ServerLevel level = entry.getKey();
            LongIterator it = entry.getValue().iterator();
            while (it.hasNext()) {
                BlockPos p = BlockPos.m_122022_(it.nextLong());
                BlockState s = level.m_8055_(p);
                // Only remove fire or flowing liquid that is still there.
                if (s.m_60734_() instanceof BaseFireBlock || !s.m_60819_().m_76178_() && !s.m_60819_().m_76170_()
                        && s.m_60734_() instanceof LiquidBlock) {
                    // Flag 3 updates neighbours and sends the change to clients, so the removal is
                    // visible and nearby flow recalculates.
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
