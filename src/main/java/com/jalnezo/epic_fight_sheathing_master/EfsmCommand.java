/*
 * Registers the /efsm command tree with Brigadier and implements each leaf as a small handler that
 * reports through the command source. The requires check on the root node guards every subcommand
 * under it. reload and the bare hitbox toggle call into SheathAllowlist and SheathCollisionSystem.
 * The hitbox <tag> handlers edit a SheathHitboxProfile found by tag, and the tune handlers edit a
 * TuneableOffset found by weapon key. The handlers keep no state of their own: edits go straight
 * into the objects held in those registries. Each handler returns 1 on success or 0 after sending
 * an error when a lookup or argument check fails.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 開発用コマンド群 (/efsm)。すべて OP (権限レベル 2) 限定。
 *
 * <ul>
 *   <li>{@code /efsm reload} — アロウリストを再読み込み</li>
 *   <li>{@code /efsm hitbox} — 攻撃判定デバッグ描画のトグル</li>
 *   <li>{@code /efsm tune <weaponKey> <field> <value>} — 鞘位置オフセットのリアルタイム調整</li>
 *   <li>{@code /efsm tune <weaponKey> print} — 現在値を表示</li>
 *   <li>{@code /efsm tune <weaponKey> reset} — デフォルトに戻す</li>
 * </ul>
 */
public class EfsmCommand {

    /** {@link RegisterCommandsEvent} ハンドラから呼ぶ */
    public static void register(RegisterCommandsEvent event) {
        // The dispatcher comes from the event, so nothing is registered until the command
        // registration event fires and calls this.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Brigadier prefers a matching literal over an argument node. So under tune <weaponKey>,
        // the words print and reset are always taken as the literals and can never reach
        // tuneOffset as field names; the same holds for print and reset under hitbox <tag>.
        dispatcher.register(
            Commands.m_82127_("efsm")
                .requires(src -> src.m_6761_(2))

                // ── /efsm reload ─────────────────────────────────────
                .then(Commands.m_82127_("reload")
                    .executes(EfsmCommand::reloadAllowlist)
                )

                // ── /efsm tune <weaponKey> <field> <value> ───────────
                .then(Commands.m_82127_("tune")
                    .then(Commands.m_82129_("weaponKey", StringArgumentType.word())
                        // /efsm tune <weaponKey> print
                        .then(Commands.m_82127_("print")
                            .executes(EfsmCommand::printOffset)
                        )
                        // /efsm tune <weaponKey> reset
                        .then(Commands.m_82127_("reset")
                            .executes(EfsmCommand::resetOffset)
                        )
                        // /efsm tune <weaponKey> <field> <value>
                        .then(Commands.m_82129_("field", StringArgumentType.word())
                            .then(Commands.m_82129_("value", FloatArgumentType.floatArg())
                                .executes(EfsmCommand::tuneOffset)
                            )
                        )
                    )
                )

                // ── /efsm hitbox ──────────────────────────────────────
                .then(Commands.m_82127_("hitbox")
                    // /efsm hitbox  — トグル
                    .executes(EfsmCommand::toggleHitboxDebug)
                    // /efsm hitbox <tag> size/offset/step <axis> <value>, count <value>
                    .then(Commands.m_82129_("tag", StringArgumentType.word())
                        .then(Commands.m_82127_("size")
                            .then(Commands.m_82129_("axis", StringArgumentType.word())
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg())
                                    .executes(EfsmCommand::setHitboxSize))))
                        .then(Commands.m_82127_("offset")
                            .then(Commands.m_82129_("axis", StringArgumentType.word())
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg())
                                    .executes(EfsmCommand::setHitboxOffset))))
                        .then(Commands.m_82127_("step")
                            .then(Commands.m_82129_("axis", StringArgumentType.word())
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg())
                                    .executes(EfsmCommand::setHitboxStep))))
                        .then(Commands.m_82127_("count")
                            .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                .executes(EfsmCommand::setHitboxCount)))
                        // /efsm hitbox <tag> print
                        .then(Commands.m_82127_("print")
                            .executes(EfsmCommand::printHitboxParams))
                        // /efsm hitbox <tag> reset
                        .then(Commands.m_82127_("reset")
                            .executes(EfsmCommand::resetHitboxParams))
                    )
                )
        );
    }

    // ── executor ────────────────────────────────────────────────────────

    private static int reloadAllowlist(CommandContext<CommandSourceStack> ctx) {
        // Whatever text SheathAllowlist.reload returns is echoed unchanged after the fixed prefix.
        String result = SheathAllowlist.reload();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("[efsm] allowlist reloaded: " + result),
            false
        );
        return 1;
    }

    private static int toggleHitboxDebug(CommandContext<CommandSourceStack> ctx) {
        // The state is read back after toggling, so the message shows what SheathCollisionSystem
        // actually holds rather than a locally inverted guess.
        SheathCollisionSystem.toggleDebug();
        boolean enabled = SheathCollisionSystem.isDebugEnabled();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("[efsm] Sheath collision hitbox debug: " + (enabled ? "ON" : "OFF")),
            false
        );
        return 1;
    }

    // ── /efsm hitbox <tag> params ────────────────────────────────────────────

    private static SheathHitboxProfile getHitboxProfile(
            CommandContext<CommandSourceStack> ctx) {
        // Shared lookup for every hitbox <tag> handler. On a miss it sends the error itself,
        // listing the REGISTRY keys, and returns null, so each caller only has to return 0. Unlike
        // axis, the tag is not lowercased before the lookup.
        String tag = StringArgumentType.getString(ctx, "tag");
        var p = SheathHitboxProfile.REGISTRY.get(tag);
        if (p == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "[efsm] Unknown hitbox tag '" + tag + "'. Valid: "
                + String.join(", ", SheathHitboxProfile.REGISTRY.keySet())));
        }
        return p;
    }

    private static int setHitboxSize(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        // axis is lowercased, so X and x are both accepted.
        String axis = StringArgumentType.getString(ctx, "axis").toLowerCase();
        float value = FloatArgumentType.getFloat(ctx, "value");
        // The axis check runs before any write, so a bad axis leaves the profile unchanged.
        if (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown axis '" + axis + "'. Valid: x  y  z"));
            return 0;
        }
        // The reply appends the profile's toString, showing all of its values after the change,
        // not just the edited axis.
        profile.setHalfSize(axis, value);
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag")
            + " halfSize." + axis + " = " + value + "  (" + profile + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int setHitboxOffset(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        String axis = StringArgumentType.getString(ctx, "axis").toLowerCase();
        float value = FloatArgumentType.getFloat(ctx, "value");
        // Same axis validation as setHitboxSize; any float passes, including negatives, because
        // floatArg() has no bounds.
        if (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown axis '" + axis + "'. Valid: x  y  z"));
            return 0;
        }
        // Example: /efsm hitbox <tag> offset Y -0.5 stores -0.5 on axis y and replies with
        // offset.y = -0.5 followed by the profile.
        profile.setOffset(axis, value);
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag")
            + " offset." + axis + " = " + value + "  (" + profile + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int setHitboxStep(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        String axis = StringArgumentType.getString(ctx, "axis").toLowerCase();
        float value = FloatArgumentType.getFloat(ctx, "value");
        // Step shares the same axis check; among the hitbox values only count has a lower bound.
        if (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown axis '" + axis + "'. Valid: x  y  z"));
            return 0;
        }
        profile.setStep(axis, value);
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag")
            + " step." + axis + " = " + value + "  (" + profile + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int setHitboxCount(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        int value = IntegerArgumentType.getInteger(ctx, "value");
        // value is at least 1 here, because integer(1) makes Brigadier reject smaller numbers
        // before this handler runs.
        profile.setCount(value);
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag")
            + " count = " + value + "  (" + profile + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int printHitboxParams(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        // Read-only; the profile is printed through its toString, and nothing is changed.
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag") + " " + profile;
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int resetHitboxParams(CommandContext<CommandSourceStack> ctx) {
        var profile = getHitboxProfile(ctx);
        if (profile == null) return 0;
        // reset works on the same object held in REGISTRY, so the reply shows the values after
        // resetting.
        profile.reset();
        String msg = "[efsm] hitbox " + StringArgumentType.getString(ctx, "tag")
            + " params reset.  " + profile;
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    // ── /efsm tune print | reset ─────────────────────────────────────────────

    private static int printOffset(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "weaponKey");
        // Weapon keys are matched exactly as typed; only field is lowercased.
        TuneableOffset off = TuneableOffset.REGISTRY.get(key);
        if (off == null) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown weapon key: " + key));
            return 0;
        }
        // Read-only; the offset's toString supplies the values shown.
        ctx.getSource().m_288197_(() -> Component.m_237113_("[efsm] " + key + ": " + off), false);
        return 1;
    }

    private static int resetOffset(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "weaponKey");
        TuneableOffset off = TuneableOffset.REGISTRY.get(key);
        if (off == null) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown weapon key: " + key));
            return 0;
        }
        // The offset is reset in place, so any code holding this registry object sees the defaults
        // at once.
        off.reset();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("[efsm] " + key + " reset to defaults.  " + off), false);
        return 1;
    }

    // ── /efsm tune <weapon> <field> <value> ─────────────────────────────────

    private static int tuneOffset(CommandContext<CommandSourceStack> ctx) {
        String key   = StringArgumentType.getString(ctx, "weaponKey");
        // field is lowercased, so RotX and rotx both reach the rotx case; every case label is
        // written in lower case to match.
        String field = StringArgumentType.getString(ctx, "field").toLowerCase();
        float  value = FloatArgumentType.getFloat(ctx, "value");

        TuneableOffset off = TuneableOffset.REGISTRY.get(key);
        if (off == null) {
            ctx.getSource().m_81352_(Component.m_237113_("[efsm] Unknown weapon key: " + key));
            return 0;
        }

        // The fields are written directly with no range check, so any float, including zero or a
        // negative scale, is stored. Example: /efsm tune <key> ty 0.25 sets off.ty to 0.25 and
        // replies with <key>.ty = 0.25 followed by the whole offset.
        switch (field) {
            case "tx"   -> off.tx    = value;
            case "ty"   -> off.ty    = value;
            case "tz"   -> off.tz    = value;
            case "rotx" -> off.rotX  = value;
            case "roty" -> off.rotY  = value;
            case "rotz" -> off.rotZ  = value;
            case "scale"-> off.scale = value;
            // An unknown field returns 0 before any write, leaving the offset unchanged.
            default -> {
                ctx.getSource().m_81352_(Component.m_237113_(
                    "[efsm] Unknown field '" + field + "'. Valid: tx  ty  tz  rotx  roty  rotz  scale"));
                return 0;
            }
        }

        // The echo uses the lowercased field name, not the text as typed, and appends the offset's
        // toString for all current values.
        String msg = "[efsm] " + key + "." + field + " = " + value
            + "  (" + off + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
