/*
 * The host's part of the example: a small data set saved into the platform stand-in's store
 * (orgs, users with grants, currencies, banks, accounts, an account group, app parameters,
 * balances and one audited up application still waiting for its transfer bill).
 */
package kd.tmc.fca.example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.service.model.BalanceModelService;

public class SampleData {
    /**
     * The login user; seed makes it current, and every grant below goes to it.
     */
    public static final long USER = 11L;
    /** The head office: the login org and the parent org of the account group. */
    public static final long HEAD = 101L;
    /**
     * EAST alone gets defaultentry and the second permission item, and new applications are
     * expected to open with it as company.
     */
    public static final long EAST = 102L;
    /**
     * SOUTH has only a bank account in the group, with no inner account and no grant of its own.
     */
    public static final long SOUTH = 103L;
    public static final long CNY = 201L;
    public static final long USD = 202L;
    public static final long BANK = 331L;
    public static final long PARENT_ACCT = 401L;
    public static final long EAST_ACCT = 402L;
    public static final long SOUTH_ACCT = 403L;
    /**
     * EAST's inner account is held at the financial org 332. It is the only group row with an
     * inner account, so TransBillHelper maps only EAST_ACCT.
     */
    public static final long EAST_INNER = 404L;
    public static final long GROUP = 501L;
    /**
     * An application in status C for EAST_ACCT, 5000; its row has no parent account and no inner
     * account set.
     */
    public static final long APPLY = 601L;

    /** Saves a record of the entity with that id and the given field values. */
    public static DynamicObject save(String entity, long id, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(entity));
        obj.set("id", id);
        // fieldValues alternate name and value. An odd count throws at the last index, and a
        // non-String name throws ClassCastException. References are given by id, such as 301L for
        // the bank's country.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Returns what the store saved, which callers use for the assigned key.
        return DataStore.save(obj);
    }

    /** Saves a normal in-and-out bank account of the company in one currency, with more field values. */
    public static void account(long id, String number, long company, long bank, long currency, Object... more) {
        // The account's name is set to its number, so lookups and printouts show the number.
        DynamicObject acct = new DynamicObject(DynamicObjectType.of("bd_accountbanks"));
        acct.set("id", id);
        acct.set("bankaccountnumber", number);
        acct.set("name", number);
        acct.set("company", company);
        acct.set("bank", bank);
        acct.set("acctstatus", "normal");
        acct.set("accttype", "inout");
        // The currency is a multi-select field: one row whose fbasedataid is the currency id.
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        // The extra pairs go on last and can replace the defaults above, for example a different
        // accttype.
        for (int i = 0; i < more.length; i += 2) {
            acct.set((String) more[i], more[i + 1]);
        }
        DataStore.save(acct);
    }

    public static void seed() {
        DataStore.clear();
        PermissionServiceHelper.clear();
        SystemParamServiceHelper.clear();
        save("bos_user", USER, "number", "zhangsan", "name", "张三");
        save("bos_org", HEAD, "number", "HQ", "name", "集团总部");
        save("bos_org", EAST, "number", "EAST", "name", "华东子公司");
        save("bos_org", SOUTH, "number", "SOUTH", "name", "华南子公司");
        save("bd_currency", CNY, "number", "CNY", "name", "人民币", "amtprecision", 2);
        save("bd_currency", USD, "number", "USD", "name", "美元", "amtprecision", 2);
        save("bd_country", 301L, "name", "中国");
        save("bd_bebank", 311L, "name", "招商银行上海分行", "country", 301L, "provincetxt", "上海", "citytxt", "上海市");
        // 331 is of type 321, while 332 is of type 322 and belongs to HEAD.
        save("bd_finorgtype", 321L, "name", "银行", "type", "0");
        save("bd_finorgtype", 322L, "name", "结算中心", "type", "1");
        save("bd_finorginfo", BANK, "name", "招商银行上海分行", "finorgtype", 321L, "bebank", 311L);
        save("bd_finorginfo", 332L, "name", "集团结算中心", "finorgtype", 322L, "org", HEAD, "bebank", 311L);
        // PARENT_ACCT belongs to HEAD and is the group's parent account; the sub accounts belong
        // to EAST and SOUTH.
        account(PARENT_ACCT, "6225000001", HEAD, BANK, CNY, "issetbankinterface", true);
        account(EAST_ACCT, "6225000002", EAST, BANK, CNY, "isopenbank", true);
        account(SOUTH_ACCT, "6225000003", SOUTH, BANK, CNY);
        // EAST_INNER is held at 332 and marked as inner by acctclassify.
        account(EAST_INNER, "IA-102", EAST, 332L, CNY, "finorgtype", "1", "acctclassify", "inner");

        // The only account group: enabled and default, of HEAD in CNY, with PARENT_ACCT as its
        // parent; AmtValidateHelper.getStrategy returns one of its rows.
        DynamicObject group = new DynamicObject(DynamicObjectType.of("fca_acctgroup"));
        group.set("id", GROUP);
        group.set("number", "G01");
        group.set("name", "华东资金池");
        group.set("company", HEAD);
        group.set("currency", CNY);
        group.set("accountbank", PARENT_ACCT);
        group.set("enable", true);
        group.set("isdefault", true);
        DynamicObjectCollection rows = group.getDynamicObjectCollection("entrys");
        DynamicObject east = rows.addNew();
        east.set("bankacct", EAST_ACCT);
        east.set("e_useorg", EAST);
        east.set("inneracct", EAST_INNER);
        // isfpm makes the down amount read the parent account through the accountbank field.
        east.set("downway", "isfpm");
        DynamicObject south = rows.addNew();
        south.set("bankacct", SOUTH_ACCT);
        south.set("e_useorg", SOUTH);
        // issub makes the down amount read this sub account through entrys.subacct; this row has
        // no inner account.
        south.set("downway", "issub");
        DataStore.save(group);

        // The same permission item is granted on all four bill types, at HEAD.
        for (String bill : new String[]{"fca_transupbill", "fca_transdownbill", "fca_applytransupbill", "fca_applytransdownbill"}) {
            PermissionServiceHelper.grant(USER, bill, "47150e89000000ac", HEAD);
        }
        // A second permission item covers the two application types, granted at EAST only.
        PermissionServiceHelper.grant(USER, "fca_applytransupbill", "47156aff000000ac", EAST);
        PermissionServiceHelper.grant(USER, "fca_applytransdownbill", "47156aff000000ac", EAST);
        PermissionServiceHelper.grant(USER, "fca_control_index", "04PGH52CSKRY", HEAD);
        // Only EAST has defaultentry; SysParameterHelp reads it as false for any other org.
        SystemParamServiceHelper.setParameter("fca", EAST, "defaultentry", true);
        // Only HEAD has balancevalue; AmtCalcHelper asks with the use org, so for EAST it gets an
        // empty string.
        SystemParamServiceHelper.setParameter("fcs", HEAD, "balancevalue", "bank");
        // Running balances in CNY: parent 1000000, east 300000, south 50000.
        BalanceModelService.setBalance(PARENT_ACCT, CNY, new BigDecimal("1000000"));
        BalanceModelService.setBalance(EAST_ACCT, CNY, new BigDecimal("300000"));
        BalanceModelService.setBalance(SOUTH_ACCT, CNY, new BigDecimal("50000"));

        DynamicObject apply = new DynamicObject(DynamicObjectType.of("fca_applytransupbill"));
        apply.set("id", APPLY);
        apply.set("billno", "SQ-001");
        apply.set("billstatus", "C");
        apply.set("company", EAST);
        apply.set("parentorg", HEAD);
        apply.set("currency", CNY);
        DynamicObject applyRow = apply.getDynamicObjectCollection("entrys").addNew();
        applyRow.set("subacct", EAST_ACCT);
        applyRow.set("applyamt", new BigDecimal("5000"));
        DataStore.save(apply);

        // The context is set last, after the data that the views read when they open.
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(HEAD);
    }
}
