/*
 * Runs the code sub-command: admins create, delete, disable, enable, edit, inspect and page
 * through redeem codes and their redemption logs, and players redeem a code in two steps. execute
 * picks a branch from the first argument. Each branch checks the base node and then its own
 * yupay.code node. It reads and writes codes through the RedeemCodeManager's redeemCodeDAO and
 * replies through its message manager. A redeem shows a summary with clickable buttons that send
 * redeem-confirm or redeem-cancel back through execute, and the confirm step checks the code again
 * and locks paid codes per player before handing over to the manager. tabComplete checks the same
 * permission nodes, so suggestions match what the sender may run.
 */
package app.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * {@code /yupay code} 命令实现 —— redeem_code 模块的所有管理和兑换操作。
 *
 * <h3>子命令列表</h3>
 * <pre>
 * /yupay code help                          - 帮助信息
 * /yupay code create  [--code X] [--amount Y] [--economy vault|playerpoints|none]
 *                     [--eco-amount Z] [--max-uses N] [--expire 30m|1h|...|-1]
 *                     [--commands CMD] [--remark TEXT]         - 创建兑换码
 * /yupay code remove     <code>             - 彻底删除兑换码
 * /yupay code disable    <code>             - 禁用兑换码
 * /yupay code enable     <code>             - 启用兑换码
 * /yupay code modify     <code> <field> <value> - 修改兑换码字段
 * /yupay code info <code>                   - 查看兑换码详情
 * /yupay code list [page]                   - 分页查看所有兑换码
 * /yupay code logs [page] / [code] [page]   - 查看兑换日志
 * /yupay code redeem <code>                 - 兑换码兑换（玩家使用）
 * /yupay code redeem-confirm <code>         - 确认兑换（内部调用）
 * /yupay code redeem-cancel [code]          - 取消兑换（解锁）
 * </pre>
 *
 * <h3>权限</h3>
 * 主权限: {@code yupay.command.code}
 * 子权限: create/remove/disable/enable/modify/info/list/logs/redeem 分别对应
 * {@code yupay.code.*} 各节点。
 */
public final class CodeCommand implements SubCommand {

  /** 插件引用。 */
  private final Yupay plugin;

  /** 核心单例，提供 RedeemCodeManager 和 MessageManager 访问。 */
  private final YuPayCore core;

  /**
   * 构造实例。
   *
   * @param plugin 插件主类实例
   */
  public CodeCommand(Yupay plugin) {
    this.plugin = plugin;
    // The core singleton is read once, when this command is built, so YuPayCore must already hold
    // its instance at that point. Every handler below then reaches the code manager and the
    // messages through this cached reference.
    this.core = YuPayCore.getInstance();
  }

  /** {@inheritDoc} 返回 {@code "code"}。 */
  @Override
  public String getName() {
    return "code";
  }

  /** {@inheritDoc} 返回 {@code "yupay.command.code"}。 */
  @Override
  public String getPermission() {
    return "yupay.command.code";
  }

  /**
   * {@inheritDoc}
   *
   * <p>根据第一个参数分派到对应 handle 方法。{@code redeem} 系列子命令额外检查
   * 调用者是否为 {@link Player}。
   */
  @Override
  public boolean execute(CommandSender sender, String label, String[] args) {
    // The base node is checked before anything else, so a sender without it gets the no-permission
    // notice even for help. Each branch then checks its own yupay.code node on top of this one.
    if (!checkPermission(sender, getPermission())) {
      sendNoPermission(sender);
      return true;
    }
    // A bare command shows help, and an unrecognised first argument also reaches help through the
    // default case. Every path of this method returns true.
    if (args.length == 0) {
      sendHelp(sender, label);
      return true;
    }
    // Sub-command names are matched case-insensitively with the root locale, so REMOVE and remove
    // reach the same branch.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "create":
        return handleCreate(sender, args);
      case "remove": {
        if (!checkPermission(sender, "yupay.code.remove")) {
          sendNoPermission(sender);
          return true;
        }
        if (args.length < 2) {
          sendColoredMessage(sender, "&c用法: /" + label + " code remove <code>");
          return true;
        }
        // Remove passes the code through normalizeCode, while modify, info and the redeem branches
        // only upper-case it. An empty result after normalising is refused before any lookup.
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String rawCode = args[1];
        String code = RedeemCodeManager.normalizeCode(rawCode);
        if (code.isEmpty()) {
          RedeemCodeManager.sendMessage(sender, "&c卡密不能为空。");
          return true;
        }
        // A code held by the lock that redeem-confirm takes for a paid redemption cannot be
        // deleted while that lock is held.
        if (mgr.isLocked(code)) {
          mgr.messageManager.send(sender, "redeem-code-delete-locked");
          return true;
        }
        // The existence lookup comes first, so a missing code gets the not-found message rather
        // than the delete-failure text.
        if (mgr.redeemCodeDAO.findCode(code) == null) {
          mgr.messageManager.send(sender, "redeem-code-lookup-not-found");
          return true;
        }
        // A false result from deleteCode after the row was found is reported as a failure, and the
        // bass sound plays only on success.
        if (mgr.redeemCodeDAO.deleteCode(code)) {
          RedeemCodeManager.sendMessage(sender, "&a卡密已彻底删除: &e" + code);
          RedeemCodeManager.playSound(sender, "NOTE_BASS", 0.5f);
        } else {
          RedeemCodeManager.sendMessage(sender, "&c删除卡密失败: &e" + code);
        }
        return true;
      }
      case "disable": {
        if (!checkPermission(sender, "yupay.code.disable")) {
          sendNoPermission(sender);
          return true;
        }
        if (args.length < 2) {
          sendColoredMessage(sender, "&c用法: /" + label + " code disable <code>");
          return true;
        }
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String rawCode = args[1];
        String code = RedeemCodeManager.normalizeCode(rawCode);
        if (code.isEmpty()) {
          RedeemCodeManager.sendMessage(sender, "&c卡密不能为空。");
          return true;
        }
        // Disabling is refused under the same lock as deletion and reuses the delete-locked
        // message.
        if (mgr.isLocked(code)) {
          mgr.messageManager.send(sender, "redeem-code-delete-locked");
          return true;
        }
        if (mgr.redeemCodeDAO.findCode(code) == null) {
          mgr.messageManager.send(sender, "redeem-code-lookup-not-found");
          return true;
        }
        if (mgr.redeemCodeDAO.disableCode(code)) {
          RedeemCodeManager.sendMessage(sender, "&a卡密已禁用: &e" + code);
          RedeemCodeManager.playSound(sender, "NOTE_BASS", 0.5f);
        } else {
          RedeemCodeManager.sendMessage(sender, "&c禁用卡密失败: &e" + code);
        }
        return true;
      }
      case "enable": {
        if (!checkPermission(sender, "yupay.code.enable")) {
          sendNoPermission(sender);
          return true;
        }
        if (args.length < 2) {
          sendColoredMessage(sender, "&c用法: /" + label + " code enable <code>");
          return true;
        }
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String rawCode = args[1];
        String code = RedeemCodeManager.normalizeCode(rawCode);
        if (code.isEmpty()) {
          RedeemCodeManager.sendMessage(sender, "&c卡密不能为空。");
          return true;
        }
        // Enable does not look at the lock. It reads the full row because expiry and usage must be
        // checked before the status can go back to active.
        Map<String, Object> existing = mgr.redeemCodeDAO.findCode(code);
        if (existing == null) {
          mgr.messageManager.send(sender, "redeem-code-lookup-not-found");
          return true;
        }
        // An expiry of zero or less means no expiry. When the stored time has passed, the status
        // is written as EXPIRED instead of being enabled, so the row records why it stays
        // inactive.
        long expireTime = RedeemCodeManager.parseExpireTime(existing.get("expire_time"));
        if (expireTime > 0 && System.currentTimeMillis() > expireTime) {
          mgr.redeemCodeDAO.updateField(code, "status", "EXPIRED");
          RedeemCodeManager.sendMessage(sender, "&c该卡密已过期，不能启用: &e" + code);
          return true;
        }
        int maxUses = RedeemCodeManager.toInt(existing.get("max_uses"));
        int usedCount = RedeemCodeManager.toInt(existing.get("used_count"));
        // A max_uses of 0 or -1 skips this test. Example: max_uses 5 with used_count 5 sets the
        // status to DEPLETED and refuses to enable.
        if (maxUses > 0 && usedCount >= maxUses) {
          mgr.redeemCodeDAO.updateField(code, "status", "DEPLETED");
          RedeemCodeManager.sendMessage(sender, "&c该卡密已用尽，不能启用: &e" + code);
          return true;
        }
        if (mgr.redeemCodeDAO.enableCode(code)) {
          RedeemCodeManager.sendMessage(sender, "&a卡密已启用: &e" + code);
          RedeemCodeManager.playSound(sender, "NOTE_PLING", 1.0f);
        } else {
          RedeemCodeManager.sendMessage(sender, "&c启用卡密失败: &e" + code);
        }
        return true;
      }
      case "modify": {
        if (!checkPermission(sender, "yupay.code.modify")) {
          sendNoPermission(sender);
          return true;
        }
        // Modify needs the code, the field and at least one value token. Tokens from the fourth on
        // are joined with single spaces, so remarks and command lists can contain spaces.
        if (args.length < 4) {
          core.getMessageManager().send(sender, "redeem-code-modify-usage",
              "command", label);
          return true;
        }
        String rawCode = args[1];
        String rawField = args[2];
        String rawValue = String.join(" ",
            Arrays.copyOfRange(args, 3, args.length));
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String code = rawCode.toUpperCase();
        // The row must exist before any parsing, so a missing code never reaches the field checks.
        if (mgr.redeemCodeDAO.findCode(code) == null) {
          mgr.messageManager.send(sender, "redeem-code-modify-code-not-found");
          return true;
        }
        // Dashes and underscores are dropped and the name is lower-cased before lookup. For
        // example, max-uses, max_uses and MaxUses all become maxuses and map to the max_uses
        // column. Names not in the map are refused.
        String fieldMapKey = rawField.replace("-", "").replace("_", "").toLowerCase();
        Map<String, String> fieldMap = new LinkedHashMap<>();
        fieldMap.put("amount", "amount");
        fieldMap.put("economy", "economy_type");
        fieldMap.put("economytype", "economy_type");
        fieldMap.put("ecoamount", "economy_amount");
        fieldMap.put("economyamount", "economy_amount");
        fieldMap.put("maxuses", "max_uses");
        fieldMap.put("expire", "expire_time");
        fieldMap.put("expiretime", "expire_time");
        fieldMap.put("commands", "commands");
        fieldMap.put("remark", "remark");
        fieldMap.put("status", "status");
        String dbField = fieldMap.get(fieldMapKey);
        if (dbField == null) {
          mgr.messageManager.send(sender, "redeem-code-modify-invalid-field");
          return true;
        }
        Object parsed;
        try {
          // Each column gets its own parse and range check. An invalid value sends a
          // field-specific message and nothing is written.
          switch (dbField) {
            case "amount":
            case "economy_amount": {
              // Money values must not be negative and are rounded to two decimals. Example: 12.346
              // gives round(1234.6) = 1235, which is stored as 12.35.
              double v = Double.parseDouble(rawValue);
              if (v < 0) {
                mgr.messageManager.send(sender, "redeem-code-modify-invalid-number", "field", dbField);
                return true;
              }
              parsed = Math.round(v * 100.0) / 100.0;
              break;
            }
            case "max_uses": {
              // -1 and 0 are kept as typed; any value below -1 is refused.
              int v = Integer.parseInt(rawValue);
              if (v < -1) {
                mgr.messageManager.send(sender, "redeem-code-modify-invalid-max-uses");
                return true;
              }
              parsed = v;
              break;
            }
            // An IllegalArgumentException from parseExpireTime is caught by the second handler
            // below and reported with its message text.
            case "expire_time":
              parsed = RedeemCodeManager.parseExpireTime(rawValue);
              break;
            case "status": {
              String upper = rawValue.toUpperCase();
              Set<String> valid = new HashSet<>(Arrays.asList(
                  "ACTIVE", "DISABLED", "DEPLETED", "EXPIRED"));
              if (!valid.contains(upper)) {
                mgr.messageManager.send(sender, "redeem-code-modify-invalid-status");
                return true;
              }
              parsed = upper;
              break;
            }
            case "economy_type": {
              Set<String> valid = new HashSet<>(Arrays.asList(
                  "vault", "playerpoints", "none"));
              String lower = rawValue.toLowerCase();
              // pp is accepted as a short form and stored as playerpoints. The stored economy type
              // is always lower case.
              if ("pp".equals(lower)) lower = "playerpoints";
              if (!valid.contains(lower)) {
                mgr.messageManager.send(sender, "redeem-code-modify-invalid-economy");
                return true;
              }
              parsed = lower;
              break;
            }
            // commands and remark are stored as the raw joined text without checks.
            default:
              parsed = rawValue;
              break;
          }
        } catch (NumberFormatException nfe) {
          mgr.messageManager.send(sender, "redeem-code-modify-invalid-number", "field", dbField);
          return true;
        } catch (IllegalArgumentException iae) {
          mgr.messageManager.send(sender, "redeem-code-modify-invalid-expire", "error", iae.getMessage());
          return true;
        }
        // Setting DISABLED on a code whose uses are all spent only sends a warning; the update
        // still goes ahead.
        if (dbField.equals("status")) {
          Map<String, Object> existing = mgr.redeemCodeDAO.findCode(code);
          int usedCount = (int) existing.get("used_count");
          int maxUses = (int) existing.get("max_uses");
          if (parsed.equals("DISABLED") && maxUses > 0 && usedCount >= maxUses) {
            mgr.messageManager.send(sender, "redeem-code-modify-status-depleted-warning",
                "code", code);
          }
        }
        if (!mgr.redeemCodeDAO.updateField(code, dbField, parsed)) {
          mgr.messageManager.send(sender, "redeem-code-modify-failed");
          return true;
        }
        // After an expiry change the row is read back and its status is brought in line with the
        // new time. Example: an EXPIRED code given a future time or -1 returns to ACTIVE, and an
        // ACTIVE code given a past time becomes EXPIRED. A DISABLED code keeps its status either
        // way.
        if (dbField.equals("expire_time")) {
          Map<String, Object> updated = mgr.redeemCodeDAO.findCode(code);
          if (updated != null) {
            long expireTime = (long) updated.get("expire_time");
            String status = (String) updated.get("status");
            if (expireTime > 0 && expireTime <= System.currentTimeMillis()) {
              if (!"DISABLED".equals(status) && !"EXPIRED".equals(status)) {
                mgr.redeemCodeDAO.updateField(code, "status", "EXPIRED");
              }
            } else if ((expireTime == -1L || expireTime > System.currentTimeMillis())
                && "EXPIRED".equals(status)) {
              mgr.redeemCodeDAO.updateField(code, "status", "ACTIVE");
            }
          }
        }
        // The success message repeats the field name and value as the sender typed them, not the
        // column name or the parsed value.
        mgr.messageManager.send(sender, "redeem-code-modify-success",
            "code", code, "field", rawField, "value", rawValue);
        if (sender instanceof Player) {
          SoundUtils.play((Player) sender, "NOTE_PLING", 1.0f);
        }
        return true;
      }
      case "info": {
        if (!checkPermission(sender, "yupay.code.info")) {
          sendNoPermission(sender);
          return true;
        }
        if (args.length < 2) {
          core.getMessageManager().send(sender, "redeem-code-info-usage",
              "command", label);
          return true;
        }
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String rawCode = args[1];
        // The lookup upper-cases the input, and the code shown afterwards is taken from the row
        // itself.
        Map<String, Object> data = mgr.redeemCodeDAO.findCode(rawCode.toUpperCase());
        if (data == null) {
          mgr.messageManager.send(sender, "redeem-code-lookup-not-found");
          return true;
        }
        String code = String.valueOf(data.get("code"));
        mgr.messageManager.send(sender, "redeem-code-info-header");
        // The code line goes through sendClickable with the code as its payload and a hover hint,
        // the same way as the list and logs lines.
        mgr.sendClickable(sender,
            mgr.messageManager.getMessage(sender, "redeem-code-info-code", "code", code),
            code,
            "点击填入卡密 " + code,
            code);
        mgr.messageManager.send(sender, "redeem-code-info-amount",
            "amount", String.format("%.2f", data.get("amount")));
        mgr.messageManager.send(sender, "redeem-code-info-economy",
            "type", data.get("economy_type"),
            "amount", String.format("%.2f", data.get("economy_amount")));
        mgr.messageManager.send(sender, "redeem-code-info-uses",
            "used", String.valueOf(data.get("used_count")),
            "max", String.valueOf(data.get("max_uses")));
        // An expire_time of zero or less prints the never-expires text. Otherwise the millisecond
        // time is formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
        mgr.messageManager.send(sender, "redeem-code-info-expire",
            "expire", (long) data.get("expire_time") <= 0 ? mgr.messageManager.getMessage(sender, "code-expire-never")
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) data.get("expire_time"))));
        mgr.messageManager.send(sender, "redeem-code-info-status",
            "status", RedeemCodeManager.statusText(data.get("status")));
        // The remark and commands lines are shown only when the stored value is present and not
        // empty.
        if (data.get("remark") != null && !data.get("remark").toString().isEmpty()) {
          mgr.messageManager.send(sender, "redeem-code-info-remark",
              "remark", data.get("remark"));
        }
        if (data.get("commands") != null && !data.get("commands").toString().isEmpty()) {
          mgr.messageManager.send(sender, "redeem-code-info-commands",
              "commands", data.get("commands"));
        }
        mgr.messageManager.send(sender, "redeem-code-info-footer");
        return true;
      }
      case "list":
        return handleList(sender, args, label);
      case "redeem": {
        // Only players can redeem, because the lock holder and the redeemed check are both keyed
        // by the player's UUID.
        if (!(sender instanceof Player)) {
          core.getMessageManager().send(sender, "player-only");
          return true;
        }
        if (!checkPermission(sender, "yupay.code.redeem")) {
          sendNoPermission(sender);
          return true;
        }
        if (args.length < 2) {
          core.getMessageManager().send(sender, "redeem-code-redeem-usage",
              "command", label);
          return true;
        }
        Player player = (Player) sender;
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String code = args[1].toUpperCase();
        // A lock held by another player blocks the prompt, but the player who holds the lock can
        // open it again.
        if (mgr.isLocked(code)) {
          UUID holder = mgr.getLockOwner(code);
          if (!player.getUniqueId().equals(holder)) {
            mgr.messageManager.send(player, "redeem-code-locked");
            return true;
          }
        }
        // checkValidity returns a message key when the code cannot be used and null when it can.
        // The key is sent as it is, with the default sound.
        String validCheck = mgr.redeemCodeDAO.checkValidity(code);
        if (validCheck != null) {
          mgr.messageManager.send(player, validCheck);
          SoundUtils.playDefault(player);
          return true;
        }
        // Each player may redeem a code only once; the check uses the UUID as a string.
        if (mgr.redeemCodeDAO.hasRedeemed(code, player.getUniqueId().toString())) {
          mgr.messageManager.send(player, "redeem-code-already-redeemed");
          SoundUtils.playDefault(player);
          return true;
        }
        // The prompt lists the payment only if it is above zero, and the economy reward only when
        // its type is not none and its amount is above zero. The commands are listed only when
        // some are stored.
        Map<String, Object> codeData = mgr.redeemCodeDAO.findCode(code);
        double amount = (double) codeData.get("amount");
        String economyType = (String) codeData.get("economy_type");
        double economyAmount = (double) codeData.get("economy_amount");
        String cmdList = (String) codeData.get("commands");
        mgr.messageManager.send(player, "redeem-code-redeem-confirm-header");
        mgr.messageManager.send(player, "redeem-code-redeem-confirm-code", "code", code);
        if (amount > 0) {
          mgr.messageManager.send(player, "redeem-code-redeem-confirm-pay",
              "amount", String.format("%.2f", amount));
        }
        if (economyType != null && !economyType.equals("none") && economyAmount > 0) {
          mgr.messageManager.send(player, "redeem-code-redeem-confirm-economy",
              "type", economyType, "amount", String.format("%.2f", economyAmount));
        }
        if (cmdList != null && !cmdList.isEmpty()) {
          mgr.messageManager.send(player, "redeem-code-redeem-confirm-commands",
              "commands", cmdList);
        }
        // The confirm and cancel buttons run /yp code redeem-confirm and /yp code redeem-cancel
        // with the code, so the second step comes back into this method as a new command. Both
        // buttons are sent as one component, separated by spaces.
        TextComponent msg = MessageManager.createButton(
            mgr.messageManager.getMessage("redeem-code-redeem-confirm-click"),
            "&7点击确认核销卡密 &e" + code,
            "/yp code redeem-confirm " + code);
        TextComponent cancel = MessageManager.createButton(
            mgr.messageManager.getMessage("redeem-code-redeem-cancel-click"),
            "&7点击取消",
            "/yp code redeem-cancel " + code);
        msg.addExtra(new TextComponent("    "));
        msg.addExtra(cancel);
        MessageManager.sendComponent(player, msg);
        return true;
      }
      // Validity and the one-redemption rule are checked again, because the code may have been
      // changed or used between the prompt and the click.
      case "redeem-confirm": {
        if (!(sender instanceof Player)) {
          core.getMessageManager().send(sender, "player-only");
          return true;
        }
        if (!checkPermission(sender, "yupay.code.redeem")) {
          sendNoPermission(sender);
          return true;
        }
        // Without a code this step returns silently and sends no message.
        if (args.length < 2) return true;
        Player player = (Player) sender;
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        String code = args[1].toUpperCase();
        String validCheck = mgr.redeemCodeDAO.checkValidity(code);
        if (validCheck != null) {
          mgr.messageManager.send(player, validCheck);
          return true;
        }
        if (mgr.redeemCodeDAO.hasRedeemed(code, player.getUniqueId().toString())) {
          mgr.messageManager.send(player, "redeem-code-already-redeemed");
          return true;
        }
        Map<String, Object> codeData = mgr.redeemCodeDAO.findCode(code);
        double amount = (double) codeData.get("amount");
        // Only paid codes take the lock. putIfAbsent on redeemLocks claims the code for this
        // player only when no holder is recorded. If the player already holds the lock, only the
        // time in lastRedeemTimes is refreshed. Any other holder causes the locked message.
        if (amount > 0) {
          if (mgr.isLocked(code)) {
            UUID holder = mgr.getLockOwner(code);
            if (player.getUniqueId().equals(holder)) {
              mgr.lastRedeemTimes.put(code, System.currentTimeMillis());
            } else {
              mgr.messageManager.send(player, "redeem-code-locked");
              return true;
            }
          } else {
            if (mgr.redeemLocks.putIfAbsent(code, player.getUniqueId()) == null) {
              mgr.lastRedeemTimes.put(code, System.currentTimeMillis());
            } else {
              mgr.messageManager.send(player, "redeem-code-locked");
              return true;
            }
          }
          // The paid path hands over to redeem with the stored amount. A code with an amount of
          // zero or less goes to redeemFree without any lock.
          mgr.redeem(player, code, amount);
        } else {
          mgr.redeemFree(player, code, 0, null);
        }
        return true;
      }
      case "redeem-cancel": {
        if (!(sender instanceof Player)) {
          core.getMessageManager().send(sender, "player-only");
          return true;
        }
        if (!checkPermission(sender, "yupay.code.redeem")) {
          sendNoPermission(sender);
          return true;
        }
        Player player = (Player) sender;
        // Cancel also works without a code argument, in which case it passes an empty string to
        // cancelRedeem.
        String code = args.length >= 2 ? args[1] : "";
        RedeemCodeManager mgr = core.getRedeemCodeManager();
        mgr.cancelRedeem(player, code);
        return true;
      }
      case "logs":
        return handleLogs(sender, args, label);
      case "help":
      default:
        sendHelp(sender, label);
        return true;
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p>2 级补全结构:
   * <ul>
   *   <li>第 1 层: 列出当前用户拥有权限的所有子命令</li>
   *   <li>第 2 层: 根据子命令 + 位置提供针对性候选</li>
   * </ul>
   */
  @Override
  public List<String> tabComplete(CommandSender sender, String[] args) {
    // Nothing is offered without arguments or without the base node. At the first position, only
    // the sub-commands the sender holds a node for are listed. help is always listed, and redeem
    // is listed only for players.
    if (args == null || args.length == 0) {
      return Collections.emptyList();
    }
    if (!checkPermission(sender, getPermission())) {
      return Collections.emptyList();
    }

    if (args.length == 1) {
      List<String> subs = new ArrayList<>();
      if (checkPermission(sender, "yupay.code.create")) subs.add("create");
      if (checkPermission(sender, "yupay.code.remove")) subs.add("remove");
      if (checkPermission(sender, "yupay.code.disable")) subs.add("disable");
      if (checkPermission(sender, "yupay.code.enable")) subs.add("enable");
      if (checkPermission(sender, "yupay.code.modify")) subs.add("modify");
      if (checkPermission(sender, "yupay.code.info")) subs.add("info");
      if (checkPermission(sender, "yupay.code.list")) subs.add("list");
      if (checkPermission(sender, "yupay.code.logs")) subs.add("logs");
      if (sender instanceof Player && checkPermission(sender, "yupay.code.redeem")) subs.add("redeem");
      subs.add("help");
      return CommandUtils.filterCompletions(args, subs);
    }

    String sub = args[0].toLowerCase(Locale.ROOT);

    if (sub.equals("help")) {
      return Collections.emptyList();
    }

    // The redeem steps suggest only a code placeholder, and only at the second position.
    if (sub.equals("redeem") || sub.equals("redeem-confirm") || sub.equals("redeem-cancel")) {
      if (!(sender instanceof Player)) return Collections.emptyList();
      if (!checkPermission(sender, "yupay.code.redeem")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      }
      return Collections.emptyList();
    }

    if (sub.equals("create")) {
      if (!checkPermission(sender, "yupay.code.create")) return Collections.emptyList();
      // For create, the token before the one being typed decides what is offered. Example: with
      // args create, --amount and an empty last token, the last-but-one token is --amount, so
      // amount values are suggested. After any other token, the flags not yet typed are offered.
      String lastToken = (args != null && args.length >= 2)
          ? args[args.length - 2].toLowerCase(Locale.ROOT) : "";

      if (lastToken.equals("--code")) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("CODE"));
      }
      if (lastToken.equals("--amount")) {
        return CommandUtils.filterCompletions(args, CommandUtils.largeAmounts());
      }
      if (lastToken.equals("--economy")) {
        return CommandUtils.filterCompletions(args,
            CommandUtils.listOf("none", "vault", "playerpoints", "pp"));
      }
      if (lastToken.equals("--eco-amount") || lastToken.equals("--economy_amount")
          || lastToken.equals("--economyamount")) {
        return CommandUtils.filterCompletions(args, CommandUtils.largeAmounts());
      }
      if (lastToken.equals("--max-uses") || lastToken.equals("--max_uses") || lastToken.equals("--maxuses")) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("1", "5", "10", "50", "100"));
      }
      if (lastToken.equals("--expire")) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("-1", "30m", "1h", "12h", "1d", "7d", "30d"));
      }
      if (lastToken.equals("--commands")) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("give_{player}_diamond_1"));
      }
      if (lastToken.equals("--remark")) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("remark"));
      }
      // A flag drops out of the list once any argument equals it exactly, so --code is not offered
      // twice.
      String[] allFlags = {"--code", "--amount", "--economy", "--eco-amount",
          "--max-uses", "--expire", "--commands", "--remark"};
      List<String> remaining = new ArrayList<>();
      for (String flag : allFlags) {
        boolean alreadyUsed = false;
        for (String arg : args) {
          if (CommandUtils.equalsNullSafe(arg, flag)) {
            alreadyUsed = true;
            break;
          }
        }
        if (!alreadyUsed) {
          remaining.add(flag);
        }
      }
      return CommandUtils.filterCompletions(args, remaining);
    }

    if (sub.equals("remove")) {
      if (!checkPermission(sender, "yupay.code.remove")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      }
      return Collections.emptyList();
    }
    if (sub.equals("disable")) {
      if (!checkPermission(sender, "yupay.code.disable")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      }
      return Collections.emptyList();
    }
    if (sub.equals("enable")) {
      if (!checkPermission(sender, "yupay.code.enable")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      }
      return Collections.emptyList();
    }
    if (sub.equals("info")) {
      if (!checkPermission(sender, "yupay.code.info")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      }
      return Collections.emptyList();
    }
    if (sub.equals("modify")) {
      if (!checkPermission(sender, "yupay.code.modify")) return Collections.emptyList();
      // The second position gets a code placeholder and the third gets the field names. From the
      // fourth position on, suggestions depend on the field typed, and status or an unknown field
      // gets none.
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.listOf("<code>"));
      } else if (args.length == 3) {
        return CommandUtils.filterCompletions(args,
            CommandUtils.listOf("amount", "economy", "economy_amount", "eco-amount",
                "max_uses", "max-uses", "expire", "commands", "remark"));
      } else if (args.length >= 4) {
        String field = args[2].toLowerCase(Locale.ROOT);
        if (field.equals("economy")) {
          return CommandUtils.filterCompletions(args,
              CommandUtils.listOf("none", "vault", "playerpoints", "pp"));
        } else if (field.equals("amount") || field.equals("economy_amount") || field.equals("eco-amount") || field.equals("economyamount")) {
          return CommandUtils.filterCompletions(args, CommandUtils.largeAmounts());
        } else if (field.equals("max_uses") || field.equals("max-uses") || field.equals("maxuses")) {
          return CommandUtils.filterCompletions(args, CommandUtils.listOf("1", "5", "10", "50", "100"));
        } else if (field.equals("expire")) {
          return CommandUtils.filterCompletions(args, CommandUtils.listOf("-1", "30m", "1h", "12h", "1d", "7d", "30d"));
        } else if (field.equals("commands")) {
          return CommandUtils.filterCompletions(args, CommandUtils.listOf("give_{player}_diamond_1"));
        } else if (field.equals("remark")) {
          return CommandUtils.filterCompletions(args, CommandUtils.listOf("remark"));
        }
      }
      return Collections.emptyList();
    }
    if (sub.equals("list")) {
      if (!checkPermission(sender, "yupay.code.list")) return Collections.emptyList();
      if (args.length == 2) {
        return CommandUtils.filterCompletions(args, CommandUtils.pageNumbers());
      }
      return Collections.emptyList();
    }
    // The second position may be either a code or a page number, matching how handleLogs reads it.
    // The third position is always a page.
    if (sub.equals("logs")) {
      if (!checkPermission(sender, "yupay.code.logs")) return Collections.emptyList();
      if (args.length == 2) {
        List<String> opts = new ArrayList<>();
        opts.add("<code>");
        opts.addAll(CommandUtils.pageNumbers());
        return CommandUtils.filterCompletions(args, opts);
      } else if (args.length == 3) {
        return CommandUtils.filterCompletions(args, CommandUtils.pageNumbers());
      }
      return Collections.emptyList();
    }
    return Collections.emptyList();
  }

  //  帮助信息
  private void sendHelp(CommandSender sender, String label) {
    // Each usage line is sent only when the sender holds that sub-command's node, and the redeem
    // line only to players. The remove, disable and enable lines are built here from the label,
    // and the others come from message keys.
    core.getMessageManager().send(sender, "redeem-code-help-header");
    if (checkPermission(sender, "yupay.code.create"))
      core.getMessageManager().send(sender, "redeem-code-help-create", "command", label);
    if (checkPermission(sender, "yupay.code.remove"))
      sendColoredMessage(sender, "&e/" + label + " code remove <code> &7- 彻底删除卡密");
    if (checkPermission(sender, "yupay.code.disable"))
      sendColoredMessage(sender, "&e/" + label + " code disable <code> &7- 禁用卡密");
    if (checkPermission(sender, "yupay.code.enable"))
      sendColoredMessage(sender, "&e/" + label + " code enable <code> &7- 启用卡密");
    if (checkPermission(sender, "yupay.code.modify"))
      core.getMessageManager().send(sender, "redeem-code-help-modify", "command", label);
    if (checkPermission(sender, "yupay.code.info"))
      core.getMessageManager().send(sender, "redeem-code-help-info", "command", label);
    if (checkPermission(sender, "yupay.code.list"))
      core.getMessageManager().send(sender, "redeem-code-help-list", "command", label);
    if (checkPermission(sender, "yupay.code.logs"))
      core.getMessageManager().send(sender, "redeem-code-help-logs", "command", label);
    if (sender instanceof Player && checkPermission(sender, "yupay.code.redeem"))
      core.getMessageManager().send(sender, "redeem-code-help-redeem", "command", label);
    core.getMessageManager().send(sender, "redeem-code-help-footer");
  }

  //  创建兑换码
  private boolean handleCreate(CommandSender sender, String[] args) {
    // Arguments are read as --flag value pairs, with flag names lower-cased. Tokens that do not
    // start with -- are skipped, a repeated flag overwrites the earlier value, and a flag at the
    // end with no value is left out.
    if (!checkPermission(sender, "yupay.code.create")) {
      sendNoPermission(sender);
      return true;
    }
    Map<String, String> params = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("--")) {
        String key = arg.substring(2).toLowerCase(Locale.ROOT);
        StringBuilder value = new StringBuilder();
        i++;
        if (i < args.length) {
          String first = args[i];
          // A value that starts with a double quote runs to the first later token that ends with
          // one, joined by single spaces, and the quotes are stripped. Example: --remark "first
          // batch" --amount 5 stores remark as first batch and amount as 5.
          if (first.startsWith("\"")) {
            value.append(first.substring(1));
            if (!first.endsWith("\"")) {
              while (i + 1 < args.length) {
                i++;
                value.append(" ").append(args[i]);
                if (args[i].endsWith("\"")) break;
              }
            }
            String cleaned = value.toString();
            if (cleaned.endsWith("\"")) {
              cleaned = cleaned.substring(0, cleaned.length() - 1);
            }
            params.put(key, cleaned);
            // continue skips the plain put below, and the loop's own i++ then moves past the last
            // token consumed.
            continue;
          }
          params.put(key, first);
        }
      }
    }
    // A code is required; there is no generated default.
    String code = params.get("code");
    if (code == null || code.isEmpty()) {
      core.getMessageManager().send(sender, "redeem-code-create-no-code");
      return true;
    }
    // Amount defaults to 0 when absent. A negative value is turned into a NumberFormatException,
    // so bad text and negative numbers share one message.
    double amount = 0;
    try {
      String amtStr = params.get("amount");
      if (amtStr != null) amount = Double.parseDouble(amtStr);
      if (amount < 0) throw new NumberFormatException(amtStr);
    } catch (NumberFormatException e) {
      core.getMessageManager().send(sender, "redeem-code-create-invalid-amount");
      return true;
    }
    // Economy defaults to none. pp is accepted here and rewritten to playerpoints before storing.
    String economyType = params.getOrDefault("economy", "none").toLowerCase(Locale.ROOT);
    List<String> validEco = Arrays.asList("vault", "playerpoints", "pp", "none");
    if (!validEco.contains(economyType)) {
      core.getMessageManager().send(sender, "redeem-code-create-invalid-economy");
      return true;
    }
    if ("pp".equals(economyType)) {
      economyType = "playerpoints";
    }
    double economyAmount = 0;
    try {
      // The economy amount is accepted under eco-amount, economy_amount or economyamount, tried in
      // that order, and defaults to 0.
      String ecoAmtStr = params.get("eco-amount");
      if (ecoAmtStr == null) ecoAmtStr = params.get("economy_amount");
      if (ecoAmtStr == null) ecoAmtStr = params.get("economyamount");
      if (ecoAmtStr != null) economyAmount = Double.parseDouble(ecoAmtStr);
      if (economyAmount < 0) throw new NumberFormatException(ecoAmtStr);
    } catch (NumberFormatException e) {
      core.getMessageManager().send(sender, "redeem-code-create-invalid-eco-amount");
      return true;
    }
    // max-uses defaults to 1, so a code is single-use unless told otherwise. Its three spellings
    // are tried in the same way as the economy amount.
    int maxUses = 1;
    try {
      String maxStr = params.get("max-uses");
      if (maxStr == null) maxStr = params.get("max_uses");
      if (maxStr == null) maxStr = params.get("maxuses");
      if (maxStr != null) maxUses = Integer.parseInt(maxStr);
      // As in modify, -1 and 0 leave a code without a use limit and lower values are refused.
      if (maxUses < -1) throw new NumberFormatException(maxStr);
    } catch (NumberFormatException e) {
      core.getMessageManager().send(sender, "redeem-code-create-invalid-max-uses");
      return true;
    }
    // Expiry defaults to -1 and goes through parseExpireTime, the same parser modify uses. A value
    // it rejects ends creation with the illegal-expire message.
    String expire = params.getOrDefault("expire", "-1");
    String commands = params.get("commands");
    String remark = params.get("remark");
    RedeemCodeManager mgr = core.getRedeemCodeManager();
    long expireTime;
    try {
      expireTime = RedeemCodeManager.parseExpireTime(expire);
    } catch (IllegalArgumentException ex) {
      mgr.messageManager.send(sender, "code-create-illegal-expire", "expire", expire);
      return true;
    }
    if (code == null || code.isEmpty()) {
      mgr.messageManager.send(sender, "redeem-code-create-no-code");
      return true;
    }
    // The code is upper-cased before storing, to match the upper-casing in the modify, info and
    // redeem lookups.
    code = code.toUpperCase();
    // The creator is stored as the player's UUID, or CONSOLE for other senders. A null result from
    // createCode means failure, DUPLICATE means the code already exists, and any other result
    // counts as success.
    String result = mgr.redeemCodeDAO.createCode(code, amount,
        economyType != null ? economyType : "none", economyAmount,
        maxUses, expireTime, commands, remark,
        sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE");
    if (result == null) {
      mgr.messageManager.send(sender, "redeem-code-create-failed");
    } else if ("DUPLICATE".equals(result)) {
      mgr.messageManager.send(sender, "redeem-code-create-duplicate", "code", code);
    } else {
      mgr.messageManager.send(sender, "redeem-code-create-success", "code", code);
      if (sender instanceof Player) {
        SoundUtils.play((Player) sender, "NOTE_PLING", 1.0f);
      }
    }
    return true;
  }
  //  分页列表
  private boolean handleList(CommandSender sender, String[] args, String label) {
    if (!checkPermission(sender, "yupay.code.list")) {
      sendNoPermission(sender);
      return true;
    }
    // A missing, non-numeric, zero or negative page becomes page 1.
    int page = 1;
    if (args.length >= 2) {
      try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
    }
    if (page <= 0) page = 1;
    RedeemCodeManager mgr = core.getRedeemCodeManager();
    // Offset and page count both use PAGE_SIZE. With a page size of 10, 23 codes give ceil(2.3) =
    // 3 pages, and page 3 starts at offset 20 with displayed indexes 21 to 23.
    int offset = (page - 1) * RedeemCodeDAO.PAGE_SIZE;
    List<Map<String, Object>> codes = mgr.redeemCodeDAO.listCodes(offset);
    int totalPages = (int) Math.ceil(mgr.redeemCodeDAO.countCodes() / (double) RedeemCodeDAO.PAGE_SIZE);
    mgr.messageManager.send(sender, "redeem-code-list-header");
    if (codes.isEmpty()) {
      mgr.messageManager.send(sender, "redeem-code-list-empty");
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      for (int i = 0; i < codes.size(); i++) {
        Map<String, Object> row = codes.get(i);
        String code = String.valueOf(row.get("code"));
        mgr.sendClickable(sender,
            mgr.messageManager.getMessage(sender, "redeem-code-list-line",
                "index", String.valueOf(offset + i + 1),
                "code", code,
                "amount", String.format("%.2f", row.get("amount")),
                "status", RedeemCodeManager.statusText(row.get("status")),
                "used", String.valueOf(row.get("used_count")),
                "max", String.valueOf(row.get("max_uses")),
                "time", sdf.format(new Date((long) row.get("created_time")))),
            code,
            "点击填入卡密 " + code,
            code);
      }
      mgr.messageManager.send(sender, "redeem-code-list-footer");
      // Page controls appear only when there is more than one page and the current page is not
      // empty. A page past the end shows the empty message without them.
      if (totalPages > 1) {
        mgr.sendPagination(sender, page, totalPages, "code list", label);
      }
    }
    return true;
  }
  //  日志查询
  private boolean handleLogs(CommandSender sender, String[] args, String label) {
    if (!checkPermission(sender, "yupay.code.logs")) {
      sendNoPermission(sender);
      return true;
    }
    int page = 1;
    String code = null;
    // A numeric second argument is always read as the page, never as a code. Otherwise it is the
    // code filter, and a numeric third argument, if present, is the page.
    if (args.length >= 2) {
      try {
        page = Integer.parseInt(args[1]);
      } catch (NumberFormatException e) {
        code = args[1];
        if (args.length >= 3) {
          try { page = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {}
        }
      }
    }
    if (page <= 0) page = 1;
    RedeemCodeManager mgr = core.getRedeemCodeManager();
    int offset = (page - 1) * RedeemCodeDAO.PAGE_SIZE;
    // A null code lists the logs of all codes. Otherwise the filter is upper-cased to match the
    // stored codes.
    code = code != null ? code.toUpperCase() : null;
    List<Map<String, Object>> logs = mgr.redeemCodeDAO.listLogs(code, offset);
    int totalPages = (int) Math.ceil(mgr.redeemCodeDAO.countLogs(code) / (double) RedeemCodeDAO.PAGE_SIZE);
    if (code != null) {
      mgr.messageManager.send(sender, "redeem-code-logs-header-code", "code", code);
    } else {
      mgr.messageManager.send(sender, "redeem-code-logs-header");
    }
    if (logs.isEmpty()) {
      mgr.messageManager.send(sender, "redeem-code-logs-empty");
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      for (int i = 0; i < logs.size(); i++) {
        Map<String, Object> row = logs.get(i);
        String c = String.valueOf(row.get("code"));
        mgr.sendClickable(sender,
            mgr.messageManager.getMessage(sender, "redeem-code-logs-line",
                "index", String.valueOf(offset + i + 1),
                "code", c,
                "player", String.valueOf(row.get("player_name")),
                "paid", String.format("%.2f", row.get("amount_paid")),
                "time", sdf.format(new Date((long) row.get("redeem_time")))),
            c,
            "点击填入卡密 " + c,
            c);
      }
      mgr.messageManager.send(sender, "redeem-code-logs-footer");
      if (totalPages > 1) {
        // The page command keeps the code filter, so later pages stay on the same code.
        String cmd = code != null ? "code logs " + code : "code logs";
        mgr.sendPagination(sender, page, totalPages, cmd, label);
      }
    }
    return true;
  }
  //  权限辅助
  private static boolean checkPermission(CommandSender sender, String permission) {
    // An empty permission string counts as granted.
    if (permission.isEmpty()) return true;
    return sender.hasPermission(permission);
  }

  private void sendNoPermission(CommandSender sender) {
    core.getMessageManager().sendNotice(sender, "no-permission");
  }

  /**
   * Messages built in this class use & colour codes, which are translated to section-sign codes
   * before sending.
   */
  private static void sendColoredMessage(CommandSender sender, String message) {
    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
  }
}
