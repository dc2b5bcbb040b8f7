/*
 * Works out reference transfer amounts from running balances. The up amount is the sub account's
 * balance. The down amount and the parent amount subtract what other live, unpaid bills of the
 * same kind already take from the account. Both paths share balance, which picks the balance type
 * from the use org's fcs parameter, and usedAmount, which sums the matching entry rows through a
 * query.
 */
package kd.tmc.fca.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * @Description 划拨金额计算：上划取子账户的实时余额；下拨与母账户取账户的实时余额减去同类未付款单据已占用的金额
 */
public class AmtCalcHelper {

    /** 上划单参考可划拨金额：子账户在该币种的实时余额，按使用组织的余额取数方式 */
    public static BigDecimal getBillTransUpRefTransAmt(DynamicObject subAcct, Object currencyId, DynamicObject strategy, Long useOrgId) {
        // The result is the sub account's running balance; for the seeded east account in CNY that
        // is 300000.
        return balance(useOrgId, subAcct.getLong("id"), currencyId);
    }

    /** 下拨单参考可划拨金额：按下拨方式取母账户或子账户，余额减去其他未付款下拨单占用的金额 */
    public static BigDecimal getBillTransDownRefTransAmt(DynamicObject acct, Long useOrgId, Long currencyId, Long pkId, Date transBillDate, DynamicObject strategy) {
        // isfpm sums the other down bills by their parent account field, and any other down way,
        // null included, sums them by their row sub account. A null strategy throws.
        String acctField = FcaDownWayEnum.ISFPM.getValue().equals(strategy.getString("downway")) ? "accountbank" : "entrys.subacct";
        // For example, the parent account under isfpm: 1000000 less the 21300 taken by other bills
        // gives 978700.
        return balance(useOrgId, acct.getLong("id"), currencyId)
                .subtract(usedAmount("fca_transdownbill", acctField, acct.getLong("id"), currencyId, pkId));
    }

    /** 母账户可用余额：当前余额减去其他未付款单据从该母账户划出的金额 */
    public static BigDecimal getBalanceModelAmount(String entityKey, DynamicObject bankAcct, Long currencyId, Long orgId, Long pkId, BigDecimal currentBalance) {
        // currentBalance comes from the caller; for example, 21700 less 21300 used gives 400.
        return currentBalance.subtract(usedAmount(entityKey, "accountbank", bankAcct.getLong("id"), currencyId, pkId));
    }

    private static BigDecimal balance(Long orgId, Long acctId, Object currencyId) {
        // The parameter is read for the use org; an unset parameter yields an empty string, which
        // is still passed on as the balance type.
        String balanceType = SystemParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, "balancevalue");
        // The currency id is parsed from its text, so a Long or a numeric String both work, and
        // any other text throws NumberFormatException.
        return new BalanceModelService().getRunningBalance(balanceType, acctId, Long.valueOf(currencyId.toString())).getAmount();
    }

    /**
     * The amounts of live, unpaid rows of the entity's other bills, not paid nor discarded, that take
     * from the account in the currency; the bill pkId is left out.
     */
    private static BigDecimal usedAmount(String entity, String acctField, Long acctId, Object currencyId, Long pkId) {
        // Each condition narrows the entry rows: the account, the currency, not the caller's bill,
        // a bill status neither paid nor discarded, a row state neither discard nor delete, and a
        // pay status other than paysuccess. The tests pass a pkId of 0 so that no bill is left
        // out.
        QFilter filter = new QFilter(acctField, "=", acctId)
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("id", "!=", pkId))
                .and(new QFilter("billstatus", "not in", new String[]{BillStatusEnum.PAYED.getValue(), BillStatusEnum.DISCARD.getValue()}))
                .and(new QFilter("entrys.state", "not in", new String[]{FcaTransDetailStatusEnum.DISCARD.getValue(), FcaTransDetailStatusEnum.DELETE.getValue()}))
                .and(new QFilter("entrys.paystatus", "!=", FcaTransPayStatusEnum.PAYSUCCESS.getValue()));
        // The query yields one row per matching entry; no match sums to zero.
        return QueryServiceHelper.query(entity, "entrys.transamt", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("entrys.transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
