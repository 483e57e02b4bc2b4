package app.command;

/**
 * 支付服务：按支付方式创建订单
 */
public interface PayService {

    /**
     * @return 二维码内容；未知的支付方式或失败时为 null
     */
    String createOrder(String payMethod, String playerName, double amount, String orderId);
}
