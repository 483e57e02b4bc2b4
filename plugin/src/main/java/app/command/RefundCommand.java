/*
 * Handles the refund subcommand by switching on the first argument: help, request, approve or
 * reject review, a paged refund-log list, a paged pending-request list, or, for any other word, a
 * direct refund that treats that word as an order id. Each handler checks its own permission node
 * before doing any work and sends every reply through the core's message manager. Request creation
 * and direct refunds run on Bukkit async tasks, while reviews run on the calling thread. The two
 * list handlers read one page of rows from a DAO and render each row. Players get clickable chat
 * components and prev/next buttons, and other senders get plain coloured text. Tab completion
 * offers choices using the same permission nodes.
 */
package app.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public final class RefundCommand implements SubCommand {
    private final Yupay plugin;
    /**
     * The core is taken from its singleton once, at construction; every message, DAO and processor
     * call below goes through this reference.
     */
    private final YuPayCore core;

    public RefundCommand(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    @Override
    public final String getName() {
        return "refund";
    }

    @Override
    public final String getPermission() {
        return "yupay.command.refund";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        // A bare "refund" with no arguments shows help instead of falling through to the
        // direct-refund branch.
        if (args.length == 0) {
            showHelp(sender, label);
            return true;
        }

        // Locale.ROOT keeps the lower-casing independent of the server locale, so "APPROVE" still
        // matches "approve".
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "help":
                showHelp(sender, label);
                return true;
            case "request":
                return handleRequest(sender, args, label);
            case "approve":
                return handleReview(sender, action, args, label, "yupay.refund.approve");
            case "reject":
                return handleReview(sender, action, args, label, "yupay.refund.reject");
            case "list":
                return handleList(sender, args, label);
            case "pending":
                return handlePending(sender, args, label);
            // Any first argument that is not a keyword is taken as an order id, so "refund ORD1 5"
            // reaches handleDirect with args[0] = "ORD1".
            default:
                return handleDirect(sender, args, label);
        }
    }

    private void showHelp(CommandSender sender, String label) {
        core.getMessageManager().send(sender, "refund-help-header");
        // Each help line is shown only to senders who hold the node for that action; the header
        // and footer are always sent.
        if (sender.hasPermission("yupay.refund.direct"))
            core.getMessageManager().send(sender, "refund-help-line-1", "command", label);
        if (sender.hasPermission("yupay.refund.request"))
            core.getMessageManager().send(sender, "refund-help-line-request", "command", label);
        if (sender.hasPermission("yupay.refund.approve"))
            core.getMessageManager().send(sender, "refund-help-line-approve", "command", label);
        if (sender.hasPermission("yupay.refund.reject"))
            core.getMessageManager().send(sender, "refund-help-line-reject", "command", label);
        if (sender.hasPermission("yupay.refund.list"))
            core.getMessageManager().send(sender, "refund-help-line-list", "command", label);
        core.getMessageManager().send(sender, "refund-help-footer");
    }

    private boolean handleRequest(CommandSender sender, String[] args, String label) {
        if (!checkPermission(sender, "yupay.refund.request")) return true;
        // Accepts exactly "request <orderId>" or "request <orderId> <amount>"; fewer or more
        // arguments print the usage text.
        if (args.length < 2 || args.length > 3) {
            core.getMessageManager().send(sender, "refund-request-usage", "command", label);
            return true;
        }

        String orderId = args[1];
        // When no amount is given, -1 is what the processor receives.
        double amount = -1;
        if (args.length == 3) {
            try {
                // Only a parse failure is rejected here; whatever Double.parseDouble returns is
                // passed on unchanged.
                amount = Double.parseDouble(args[2]);
            } catch (NumberFormatException e) {
                core.getMessageManager().send(sender, "invalid-amount");
                return true;
            }
        }

        // 在异步线程中创建退款审核申请。
        final double amountFinal = amount;
        // The lambda captures the sender and sends the created or failed message from the async
        // task once requestRefund returns.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            long id = core.getRefundProcessor().requestRefund(orderId, amountFinal, "退款审核申请", sender);
            // A positive id is reported as a created request; zero or a negative value is reported
            // as a failure.
            if (id > 0) {
                core.getMessageManager().send(sender, "refund-request-created", "id", String.valueOf(id));
            } else {
                core.getMessageManager().send(sender, "refund-request-failed");
            }
        });
        return true;
    }

    private boolean handleReview(CommandSender sender, String action, String[] args, String label, String permission) {
        if (!checkPermission(sender, permission)) return true;
        // Only args[1] is read, so anything after the request id is ignored.
        if (args.length < 2) {
            core.getMessageManager().send(sender, "refund-review-usage", "command", label);
            return true;
        }
        long id;
        try {
            id = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            core.getMessageManager().send(sender, "refund-param-err");
            return true;
        }
        // handleReview is reached only from the approve and reject cases, so this is true for
        // approve and false for reject.
        boolean approve = action.equalsIgnoreCase("approve");
        // Unlike request and direct refund, the review call runs on the thread that dispatched the
        // command.
        core.getRefundProcessor().reviewRefundRequest(id, sender, approve);
        return true;
    }

    // ── 退款日志历史 ─────────────────────────────────────────────────────────

    private boolean handleList(CommandSender sender, String[] args, String label) {
        // Shows one page of refund-log rows; the page number comes from the optional second
        // argument.
        if (!checkPermission(sender, "yupay.refund.list")) return true;

        int page = 1;
        if (args.length >= 2) {
            try {
                // A non-numeric page argument is ignored and page stays at 1.
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Zero or negative pages are clamped to 1, so the offset below is never negative.
        if (page <= 0) page = 1;

        int limit = RefundLogDAO.PAGE_SIZE;
        // With a page size of 10, page 3 gives offset 20, so its rows are numbered from #21.
        int offset = (page - 1) * limit;
        // findPage receives only the offset, so the DAO decides how many rows come back; limit is
        // used only for the offset and the page count.
        List<Map<String, Object>> logs = core.getRefundLogDAO().findPage(offset);
        int totalRecords = core.getRefundLogDAO().countAll();
        // The page count rounds up: 25 records at 10 per page give ceil(2.5) = 3 pages, and 0
        // records give 0 pages.
        int totalPages = (int) Math.ceil((double) totalRecords / limit);

        core.getMessageManager().send(sender, "refund-list-header");
        // A page past the end, or an empty table, prints the header and the empty notice, then
        // returns without a footer or pagination.
        if (logs.isEmpty()) {
            core.getMessageManager().send(sender, "refund-list-empty");
            return true;
        }

        // A new formatter is created per call because SimpleDateFormat is not thread-safe; it
        // formats in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < logs.size(); i++) {
            Map<String, Object> log = logs.get(i);
            double refundAmount = toDouble(log.get("refund_amount"));
            double originalAmount = toDouble(log.get("original_amount"));
            String orderId = String.valueOf(log.get("order_id"));
            long timestamp = toLong(log.get("timestamp"));

            // The & colour codes are translated later; the row index is global, offset + i + 1,
            // not per page.
            String line = String.format("&e#%d &f订单: &b%s &f退款: &6%.2f &f原款: &6%.2f &f时间: &7%s",
                offset + i + 1,
                orderId,
                refundAmount,
                originalAmount,
                sdf.format(new Date(timestamp)));

            // Players get a component in which the order id can be clicked to fill in the chat
            // box; other senders get the same text as plain coloured chat.
            if (sender instanceof Player) {
                TextComponent comp = buildSuggestComponent(line, orderId,
                    "点击填入订单号 " + orderId, orderId);
                core.getMessageManager().sendComponent(sender, comp);
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', line));
            }
        }
        core.getMessageManager().send(sender, "refund-list-footer");

        if (totalPages > 1) {
            // The pagination bar appears only when there is more than one page.
            sendPagination(sender, page, totalPages, label, "refund list");
        }
        return true;
    }

    // ── 待审队列历史 ─────────────────────────────────────────────────────────

    private boolean handlePending(CommandSender sender, String[] args, String label) {
        // Lists requests whose status is PENDING, one page at a time, using the same page parsing,
        // clamping and offset rules as handleList.
        if (!checkPermission(sender, "yupay.refund.pending")) return true;

        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (page <= 0) page = 1;

        int limit = RefundRequestDAO.PAGE_SIZE;
        int offset = (page - 1) * limit;
        // The status is matched by the literal string "PENDING", passed to both the page query and
        // the count.
        List<Map<String, Object>> pending = core.getRefundRequestDAO().findByStatus("PENDING", offset);
        int total = core.getRefundRequestDAO().countByStatus("PENDING");
        int totalPages = (int) Math.ceil((double) total / limit);

        core.getMessageManager().send(sender, "refund-pending-header");
        if (pending.isEmpty()) {
            core.getMessageManager().send(sender, "refund-pending-empty");
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < pending.size(); i++) {
            Map<String, Object> req = pending.get(i);
            String reqIdStr = String.valueOf(req.get("id"));
            String reqOrderId = String.valueOf(req.get("order_id"));
            double amount = toDouble(req.get("requested_amount"));
            long created = toLong(req.get("created_time"));
            // The requester column is shown as an online player's name when possible; otherwise it
            // is shown as CONSOLE or a shortened id.
            String requester = resolvePlayerName((String) req.get("requester"));

            // Unlike handleList, each line comes from the configurable refund-pending-line
            // template with named placeholders.
            String line = core.getMessageManager().getMessage(sender, "refund-pending-line",
                "index", String.valueOf(offset + i + 1),
                "id", reqIdStr,
                "order", reqOrderId,
                "amount", String.format("%.2f", amount),
                "requester", requester,
                "time", sdf.format(new Date(created)));

            if (sender instanceof Player) {
                // The request id inside the line is made clickable and fills the id in; copy,
                // approve and reject controls are then added after it.
                TextComponent c = buildSuggestComponent(line, reqIdStr,
                    "点击填入退款请求 ID #" + reqIdStr, reqIdStr);
                c.addExtra(" ");
                // This label already uses the § section sign, so it is not passed through
                // translateAlternateColorCodes.
                TextComponent copy = new TextComponent("§b[复制订单]");
                copy.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, reqOrderId));
                copy.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("点击填入订单号 " + reqOrderId).create()));
                c.addExtra(copy);
                c.addExtra("  ");
                // The approve button targets "/<label> refund approve <id>", with any leading
                // slash removed from the label so it is not doubled.
                c.addExtra(MessageManager.createButton("&a[同意]",
                    "&7点击通过退款请求 #" + reqIdStr,
                    "/" + stripLeadingSlash(label) + " refund approve " + reqIdStr));
                c.addExtra(" ");
                c.addExtra(MessageManager.createButton("&c[拒绝]",
                    "&7点击拒绝退款请求 #" + reqIdStr,
                    "/" + stripLeadingSlash(label) + " refund reject " + reqIdStr));
                core.getMessageManager().sendComponent(sender, c);
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', line));
            }
        }
        core.getMessageManager().send(sender, "refund-pending-footer");

        if (totalPages > 1) {
            sendPagination(sender, page, totalPages, label, "refund pending");
        }
        return true;
    }

    /**
     * Runs an immediate refund for "refund <orderId> [amount]", where args[0] is the order id
     * itself.
     */
    private boolean handleDirect(CommandSender sender, String[] args, String label) {
        if (!checkPermission(sender, "yupay.refund.direct")) return true;
        // More than two arguments, such as an order id, an amount and an extra word, print the
        // usage text.
        if (args.length == 0 || args.length > 2) {
            core.getMessageManager().send(sender, "refund-usage", "command", label);
            return true;
        }
        // 以 "-" 开头的参数不视为订单号
        if (args[0].startsWith("-")) {
            core.getMessageManager().send(sender, "refund-usage", "command", label);
            return true;
        }
        String orderId = args[0];
        double amount = -1;
        if (args.length == 2) {
            // An amount that starts with "-", such as "-5", prints the usage text and never
            // reaches parseDouble.
            if (args[1].startsWith("-")) {
                core.getMessageManager().send(sender, "refund-usage", "command", label);
                return true;
            }
            try {
                amount = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                core.getMessageManager().send(sender, "invalid-amount");
                return true;
            }
        }
        final double amountFinal = amount;
        // The processor receives the sender and reports back to it itself; -1 is passed when no
        // amount was given.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
            core.getRefundProcessor().refund(sender, orderId, amountFinal));
        return true;
    }

    /** 构建一个"点按钮填充命令"的 TextComponent,字面值不变,目标子串变可点击。 */
    private static TextComponent buildSuggestComponent(String body, String target,
                                                       String hoverText, String suggestValue) {
        // The colour codes are translated before the search, so the target must match the
        // translated text; only its first occurrence is made clickable.
        String translated = ChatColor.translateAlternateColorCodes('&', body);
        // A null or empty target, or one not found in the text, gives the whole body as a single
        // component that cannot be clicked.
        if (target == null || target.length() == 0) {
            return new TextComponent(TextComponent.fromLegacyText(translated));
        }
        int idx = translated.indexOf(target);
        if (idx < 0) {
            return new TextComponent(TextComponent.fromLegacyText(translated));
        }
        // For a body "A 123 B" with target "123", before is "A " and after is " B", and each part
        // is parsed back from legacy colour codes.
        String before = translated.substring(0, idx);
        String after = translated.substring(idx + target.length());
        TextComponent root = new TextComponent(TextComponent.fromLegacyText(before));
        TextComponent clickable = new TextComponent(target);
        clickable.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestValue));
        clickable.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(hoverText).create()));
        root.addExtra(clickable);
        root.addExtra(new TextComponent(TextComponent.fromLegacyText(after)));
        return root;
    }

    /**
     * Builds a single line with the page info text, then a previous button and a next button when
     * those pages exist.
     */
    private void sendPagination(CommandSender sender, int page, int totalPages, String label, String subcommand) {
        String info = core.getMessageManager().getMessage(sender, "history-page-info",
            "page", String.valueOf(page), "total_pages", String.valueOf(totalPages));
        TextComponent bar = new TextComponent(ChatColor.translateAlternateColorCodes('&', info));
        // On page 1 of 3, only the next button appears, and it targets "/<label> refund list 2".
        if (page > 1) {
            bar.addExtra(MessageManager.createButton(
                core.getMessageManager().getMessage(sender, "history-page-prev-text"),
                core.getMessageManager().getMessage(sender, "history-page-prev-hover"),
                "/" + stripLeadingSlash(label) + " " + subcommand + " " + (page - 1)));
            bar.addExtra("  ");
        }
        // On the last page, no next button is added; when page equals totalPages, only the
        // previous button can appear.
        if (page < totalPages) {
            bar.addExtra(MessageManager.createButton(
                core.getMessageManager().getMessage(sender, "history-page-next-text"),
                core.getMessageManager().getMessage(sender, "history-page-next-hover"),
                "/" + stripLeadingSlash(label) + " " + subcommand + " " + (page + 1)));
        }
        core.getMessageManager().sendComponent(sender, bar);
    }

    private static String stripLeadingSlash(String label) {
        // A null or blank label falls back to "yp" so the button commands still have a root
        // command.
        if (label == null || label.trim().isEmpty()) return "yp";
        return label.startsWith("/") ? label.substring(1) : label;
    }

    /**
     * Sends the no-permission notice when the check fails; callers then return true right away, so
     * nothing else runs.
     */
    private boolean checkPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        core.getMessageManager().sendNotice(sender, "no-permission");
        return false;
    }

    private static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return 0;
        // Values that are neither numbers nor null are parsed from their string form; for example,
        // "3.5" gives 3.5 and "abc" gives 0.
        try { return Double.parseDouble(String.valueOf(o)); } catch (NumberFormatException e) { return 0; }
    }

    private static long toLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) return 0;
        // A Number such as 12.7 is truncated to 12, but the string "12.7" fails Long.parseLong and
        // gives 0.
        try { return Long.parseLong(String.valueOf(o)); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    public final List<String> tabComplete(CommandSender sender, String[] args) {
        // Null or empty arguments, or a sender without the refund command node, get no
        // suggestions.
        if (args == null || args.length == 0) return Collections.emptyList();
        if (!sender.hasPermission("yupay.command.refund")) return Collections.emptyList();

        // 没有任何退款子权限时不提供补全。
        boolean any = sender.hasPermission("yupay.refund.request")
                   || sender.hasPermission("yupay.refund.approve")
                   || sender.hasPermission("yupay.refund.reject")
                   || sender.hasPermission("yupay.refund.list")
                   || sender.hasPermission("yupay.refund.pending")
                   || sender.hasPermission("yupay.refund.direct");
        // Senders who hold none of the six refund action nodes get nothing, even for help.
        if (!any) return Collections.emptyList();

        // The first argument offers only the actions the sender may use, and help is always
        // offered; direct refund has no keyword, so it is not listed.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("yupay.refund.request")) subs.add("request");
            if (sender.hasPermission("yupay.refund.approve")) subs.add("approve");
            if (sender.hasPermission("yupay.refund.reject")) subs.add("reject");
            if (sender.hasPermission("yupay.refund.list")) subs.add("list");
            if (sender.hasPermission("yupay.refund.pending")) subs.add("pending");
            subs.add("help");
            return CommandUtils.filterCompletions(args, subs);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("help")) return Collections.emptyList();

        if (sub.equals("request")) {
            if (!sender.hasPermission("yupay.refund.request")) return Collections.emptyList();
            // Only a literal "<orderId>" hint is offered, because no order lookup is done here.
            if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.listOf("<orderId>"));
            if (args.length == 3) return CommandUtils.filterCompletions(args, CommandUtils.largeAmounts());
            return Collections.emptyList();
        }

        if (sub.equals("approve")) {
            if (!sender.hasPermission("yupay.refund.approve")) return Collections.emptyList();
            // Fixed sample ids plus a "<requestId>" hint are offered; no pending requests are
            // looked up.
            if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.listOf("1", "2", "3", "<requestId>"));
            return Collections.emptyList();
        }
        if (sub.equals("reject")) {
            if (!sender.hasPermission("yupay.refund.reject")) return Collections.emptyList();
            if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.listOf("1", "2", "3", "<requestId>"));
            return Collections.emptyList();
        }
        if (sub.equals("list")) {
            if (!sender.hasPermission("yupay.refund.list")) return Collections.emptyList();
            if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.pageNumbers());
            return Collections.emptyList();
        }
        if (sub.equals("pending")) {
            if (!sender.hasPermission("yupay.refund.pending")) return Collections.emptyList();
            if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.pageNumbers());
            return Collections.emptyList();
        }

        // 直接退款：refund <orderId> [amount]
        if (!sender.hasPermission("yupay.refund.direct")) return Collections.emptyList();
        // Any other first word is treated as an order id, so the second argument gets amount
        // suggestions.
        if (args.length == 2) return CommandUtils.filterCompletions(args, CommandUtils.largeAmounts());

        return Collections.emptyList();
    }

    // ── 解析"发起人"列值(可能是 UUID 或 CONSOLE 字面量)为展示名 ───────────

    private static String resolvePlayerName(String rawId) {
        // Null or CONSOLE maps to "CONSOLE". A UUID of an online player maps to that player's
        // name. Anything else, including a value that is not a UUID, which makes UUID.fromString
        // throw, shows at most its first 8 characters.
        if (rawId == null || rawId.equals("CONSOLE")) return "CONSOLE";
        try {
            Player p = Bukkit.getPlayer(UUID.fromString(rawId));
            if (p != null) return p.getName();
        } catch (IllegalArgumentException ignored) {
        }
        // 未找到在线玩家 → 退回短 ID 展示
        return rawId.length() > 8 ? rawId.substring(0, 8) : rawId;
    }
}
