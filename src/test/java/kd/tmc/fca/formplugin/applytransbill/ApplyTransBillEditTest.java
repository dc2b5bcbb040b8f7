/*
 * Drives ApplyTransBillEdit through FormView as a user would, on the up and down application
 * types. It checks the filled header and rows, lookups, change confirmations, amounts, push checks
 * and account status tips. Small builders add accounts, groups and user bills to the seeded store,
 * and push counts the operations run to tell a pushed bill from a refused one. Each test starts
 * from a fresh seed, and tips are compared by their exact text.
 */
package kd.tmc.fca.formplugin.applytransbill;

import static kd.tmc.fca.example.SampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ApplyTransBillEditTest {
    /**
     * PERM is the permission item that the seed grants on applications at EAST; tests grant it at
     * more orgs to widen the companies the user may pick.
     */
    static final String UP = "fca_applytransupbill", DOWN = "fca_applytransdownbill", PERM = "47156aff000000ac";

    @BeforeEach
    void setUp() {
        seed();
    }

    /**
     * A null pk opens a new bill; scene goes in the SCENE custom parameter, which the audit flow
     * test sets to AUDITFLOW.
     */
    private static FormView open(String entity, Long pk, String scene) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        p.setCustomParam("SCENE", scene);
        return FormView.open(p, new ApplyTransBillEdit());
    }

    private static FormView open(String entity) {
        return open(entity, null, null);
    }

    /**
     * Reads a header reference's key through field.id; an empty reference reads 0, as the test
     * with HEAD as company expects.
     */
    private static long id(FormView v, String field) {
        return v.getModel().getDataEntity().getLong(field + ".id");
    }

    /**
     * Reads a row reference's key, or 0 when the row's field is empty.
     */
    private static long id(FormView v, String field, int row) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(field, row);
        return o == null ? 0L : o.getLong("id");
    }

    private static int rows(FormView v) {
        return v.getModel().getEntryEntity("entrys").size();
    }

    private static List<Long> subaccts(FormView v) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows(v); i++) {
            ids.add(id(v, "subacct", i));
        }
        return ids;
    }

    /** An account: status, type. */
    private static void acct(long id, String status, String type) {
        // Only number, status and type are set; the number is N followed by the id, such as N411,
        // as the push tips show.
        save("bd_accountbanks", id, "bankaccountnumber", "N" + id, "acctstatus", status, "accttype", type);
    }

    /** An enabled account group with rows of sub account and use org. */
    private static void group(long id, long parent, long currency, long pacct, boolean isDefault, long... rows) {
        // rows alternate sub account and use org; the group has no number, name, inner accounts or
        // down way.
        DynamicObject g = new DynamicObject(DynamicObjectType.of("fca_acctgroup"));
        g.set("id", id);
        g.set("company", parent);
        g.set("currency", currency);
        g.set("accountbank", pacct);
        g.set("enable", true);
        g.set("isdefault", isDefault);
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject r = g.getDynamicObjectCollection("entrys").addNew();
            r.set("bankacct", rows[i]);
            r.set("e_useorg", rows[i + 1]);
        }
        DataStore.save(g);
    }

    /** A bill of the user: status, company, parent org, currency, and one row of parent and sub account. */
    private static void bill(String entity, long id, String status, long company, long parent, long currency, long pacct, long sub) {
        DynamicObject b = new DynamicObject(DynamicObjectType.of(entity));
        b.set("id", id);
        b.set("createuser", USER);
        // createtime is id seconds after the epoch, so a higher id is a later bill, for example
        // 611 after 610.
        b.set("createtime", new Date(id * 1000));
        b.set("billstatus", status);
        b.set("company", company);
        b.set("parentorg", parent);
        b.set("currency", currency);
        // One row with a parent account and a sub account, and no amounts.
        DynamicObject r = b.getDynamicObjectCollection("entrys").addNew();
        r.set("pbankacct", pacct);
        r.set("subacct", sub);
        DataStore.save(b);
    }

    /** Clicks push on the stored bill: "pushed", else the tips shown. */
    private static String push(String entity, long pk) {
        // OperationServiceHelper keeps a list of the operations run; one more entry after the
        // click means the push ran, and otherwise the tips, joined by |, tell why it did not.
        int before = OperationServiceHelper.getExecuted().size();
        FormView v = open(entity, pk, null);
        v.click("bar_push");
        return OperationServiceHelper.getExecuted().size() == before + 1 ? "pushed" : String.join("|", v.tips);
    }

    @Test
    void newApplicationFillsHeaderAndRows() {
        FormView v = open(UP);
        // A new application is expected to take the current user, EAST as company, HEAD and CNY
        // from the default group, and one row built from the group row for EAST.
        assertEquals(USER, id(v, "createuser"));
        assertEquals(EAST, id(v, "company"));
        assertEquals(HEAD, id(v, "parentorg"));
        assertEquals(CNY, id(v, "currency"));
        assertEquals(List.of(EAST_ACCT), subaccts(v));
        assertEquals(GROUP, id(v, "acctgrp", 0));
        assertEquals(PARENT_ACCT, id(v, "pbankacct", 0));
        assertEquals(EAST_INNER, id(v, "inneracct", 0));
        // No row amount is set, so the total is zero; signum avoids any scale mismatch.
        assertEquals(0, v.getModel().getDataEntity().getBigDecimal("amount").signum());
        // A new bill's transdate is expected to equal its bizdate.
        assertEquals(v.getModel().getValue("bizdate"), v.getModel().getValue("transdate"));
    }

    @Test
    void lookupsOfferTheirCandidates() {
        FormView v = open(UP);
        // Each lookup is expected to offer exactly the seeded choice for EAST.
        assertEquals(List.of(EAST), v.candidates(v.openF7("company", 0)));
        assertEquals(List.of(HEAD), v.candidates(v.openF7("parentorg", 0)));
        assertEquals(List.of(CNY), v.candidates(v.openF7("currency", 0)));
        assertEquals(List.of(EAST_ACCT), v.candidates(v.openF7("subacct", 0)));
        // With the parent account cleared, picking the group fills it in again from the group.
        v.getModel().setValue("pbankacct", null, 0);
        ListShowParameter groups = v.openF7("acctgrp", 0);
        assertEquals(List.of(GROUP), v.candidates(groups));
        v.pickF7(groups, GROUP);
        assertEquals(PARENT_ACCT, id(v, "pbankacct", 0));
        v.click("newentry");
        // A new row has no sub account, so the group lookup does not open, and the tip asks for
        // the sub account's bank account first.
        assertNull(v.openF7("acctgrp", 1));
        assertEquals(List.of("请先选择子账户银行账号。"), v.tips);
        v.typeF7("company", 0, null);
        // Without a company, the group lookup does not open either.
        assertNull(v.openF7("acctgrp", 0));
    }

    @Test
    void headerChangeAsksThenReloads() {
        // Granting SOUTH and giving it defaultentry lets the company change to SOUTH; group 511 of
        // org 104 in USD also binds SOUTH_ACCT to SOUTH.
        PermissionServiceHelper.grant(USER, UP, PERM, SOUTH);
        SystemParamServiceHelper.setParameter("fca", SOUTH, "defaultentry", true);
        save("bos_org", 104L, "name", "N");
        group(511L, 104L, USD, SOUTH_ACCT, false, SOUTH_ACCT, SOUTH);
        FormView v = open(UP);
        v.pickF7(v.openF7("company", 0), SOUTH);
        // Picking a different company asks one confirmation before anything reloads.
        assertEquals(1, v.confirms.size());
        v.answer(MessageBoxResult.Yes);
        assertEquals(SOUTH, id(v, "company"));
        assertEquals(List.of(SOUTH_ACCT), subaccts(v));
        // The parent org candidates are the orgs of groups that bind a row to the company held:
        // HEAD and 104.
        assertEquals(List.of(HEAD, 104L), v.candidates(v.openF7("parentorg", 0)), "the parent orgs of the company held");
        v.typeF7("company", 0, EAST);
        // Answering No to a typed change keeps both the company and its rows.
        v.answer(MessageBoxResult.No);
        assertEquals(List.of(SOUTH, SOUTH_ACCT), List.of(id(v, "company"), id(v, "subacct", 0)));
    }

    @Test
    void fieldChanges() {
        FormView v = open(UP);
        // A bizdate two days ahead is cleared and gives one tip.
        v.getModel().setValue("bizdate", new Date(System.currentTimeMillis() + 86400000L * 2));
        assertNull(v.getModel().getValue("bizdate"));
        assertEquals(1, v.tips.size());
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        v.getModel().setValue("transdate", null);
        // With transdate empty, a new bizdate is copied into it.
        v.getModel().setValue("bizdate", yesterday);
        assertEquals(List.of(yesterday, yesterday), List.of(v.getModel().getValue("bizdate"), v.getModel().getValue("transdate")));
        v.getModel().setValue("applyamt", new BigDecimal("100"), 0);
        v.click("newentry");
        v.getModel().setValue("applyamt", new BigDecimal("250.50"), 1);
        // The header amount sums the rows: 100 plus 250.50 is 350.50.
        assertEquals(new BigDecimal("350.50"), v.getModel().getValue("amount"));
        v.getModel().setValue("subacct", EAST_ACCT, 1);
        // Setting a sub account fills the row's group, parent account and inner account; clearing
        // it empties all three.
        assertEquals(List.of(GROUP, PARENT_ACCT, EAST_INNER), List.of(id(v, "acctgrp", 1), id(v, "pbankacct", 1), id(v, "inneracct", 1)));
        v.getModel().setValue("subacct", null, 1);
        assertEquals(List.of(0L, 0L, 0L), List.of(id(v, "acctgrp", 1), id(v, "pbankacct", 1), id(v, "inneracct", 1)));
        // Clearing the parent org is expected to leave one empty row.
        v.getModel().setValue("parentorg", null);
        assertEquals(List.of(0L), subaccts(v));
    }

    @Test
    void deletingARowUpdatesTheAmount() {
        FormView v = open(UP);
        v.getModel().setValue("applyamt", new BigDecimal("100"), 0);
        v.click("newentry");
        v.getModel().setValue("applyamt", new BigDecimal("30"), 1);
        ((EntryGrid) v.getControl("entrys")).selectRows(0);
        // Deleting the selected row 0 leaves the 30 row, and the total follows, from 130 to 30;
        // compareTo ignores scale.
        v.click("deleteentry");
        assertEquals(1, rows(v));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) v.getModel().getValue("amount")));
    }

    @Test
    void bindingInAuditFlowAndSavedInnerAccounts() {
        // Bill 610 is in status A, with a row amount of 500 and no inner account.
        bill(UP, 610L, "A", EAST, HEAD, CNY, PARENT_ACCT, EAST_ACCT);
        DynamicObject b = DataStore.load(UP, 610L);
        b.getDynamicObjectCollection("entrys").get(0).set("applyamt", new BigDecimal("500"));
        DataStore.save(b);
        // In the AUDITFLOW scene both amounts are required, the transfer amount takes the applied
        // 500, the inner account is filled in, and the entry grid is refreshed.
        FormView v = open(UP, 610L, "AUDITFLOW");
        assertTrue(((FieldEdit) v.getControl("transamt")).isMustInput());
        assertTrue(((FieldEdit) v.getControl("applyamt")).isMustInput());
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) v.getModel().getValue("transamt", 0)));
        assertEquals(EAST_INNER, id(v, "inneracct", 0));
        assertTrue(v.updates.contains("entrys"));
        // Outside that scene the transfer amount is not required, and the stored application keeps
        // its empty inner account.
        assertFalse(((FieldEdit) open(UP).getControl("transamt")).isMustInput());
        assertEquals(0L, id(open(UP, APPLY, null), "inneracct", 0));
    }

    @Test
    void copyTakesTheCurrentUser() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(UP);
        p.setPkId(APPLY);
        // A copy of APPLY takes the current user as its creator.
        FormView v = FormView.copy(p, new ApplyTransBillEdit());
        assertEquals(USER, id(v, "createuser"));
    }

    @Test
    void pushOnlyWhenAudited() {
        // APPLY, in status C, pushes, and the last operation run is push on the up application
        // type.
        assertEquals("pushed", push(UP, APPLY));
        List<Object[]> done = OperationServiceHelper.getExecuted();
        assertEquals(List.of("push", UP), List.of(done.get(done.size() - 1)[0], done.get(done.size() - 1)[1]));
        bill(UP, 610L, "B", EAST, HEAD, CNY, PARENT_ACCT, EAST_ACCT);
        // A bill in status B is refused with the tip that it must be audited first.
        assertEquals("单据需已审核，才允许下推。", push(UP, 610L));
    }

    @Test
    void cascadePicksCompanyParentOrgAndCurrency() {
        PermissionServiceHelper.grant(USER, UP, PERM, SOUTH);
        // With grants at EAST and SOUTH, the company is expected to be EAST until the user has a
        // bill, and then to follow that bill's company.
        assertEquals(EAST, id(open(UP), "company"));
        bill(UP, 610L, "C", SOUTH, HEAD, CNY, PARENT_ACCT, SOUTH_ACCT);
        assertEquals(SOUTH, id(open(UP), "company"));
        // Once HEAD holds the grant it becomes the company, and no parent org, currency or rows
        // are filled.
        PermissionServiceHelper.grant(USER, UP, PERM, HEAD);
        FormView head = open(UP);
        assertEquals(List.of(HEAD, 0L, 0L), List.of(id(head, "company"), id(head, "parentorg"), id(head, "currency")));
        assertEquals(List.of(0L), subaccts(head));
        head.getModel().setValue("subacct", EAST_ACCT, 0);
        // Without a parent org the group lookup does not open, and the tip asks for the parent
        // account's fund org first.
        assertNull(head.openF7("acctgrp", 0));
        assertEquals(List.of("请先选择母账户资金组织。"), head.tips);

        DynamicObject g = DataStore.load("fca_acctgroup", GROUP);
        g.set("isdefault", false);
        DataStore.save(g);
        save("bos_org", 104L, "name", "N");
        acct(411L, "normal", "inout");
        // With GROUP no longer default, org 104 has a default CNY group, 511, and a non-default
        // USD group, 512, both binding account 411 to EAST.
        group(511L, 104L, CNY, 411L, true, 411L, EAST);
        group(512L, 104L, USD, 411L, false, 411L, EAST);
        FormView v = open(DOWN);
        // A new down application takes its parent org, currency, sub account and group from the
        // default group 511.
        assertEquals(List.of(104L, CNY, 411L, 511L), List.of(id(v, "parentorg"), id(v, "currency"), id(v, "subacct", 0), id(v, "acctgrp", 0)));
        bill(DOWN, 611L, "C", EAST, 104L, USD, 411L, 411L);
        v = open(DOWN);
        // After the user's later down bill 611 in 104 and USD, a new bill follows that parent org
        // and currency, and its group becomes 512.
        assertEquals(List.of(104L, USD, 512L), List.of(id(v, "parentorg"), id(v, "currency"), id(v, "acctgrp", 0)));
        bill(DOWN, 612L, "C", EAST, HEAD, CNY, PARENT_ACCT, EAST_ACCT);
        v = open(DOWN);
        // Bill 612 is later still and names HEAD in CNY, so the new bill falls back to that pair
        // and the east account.
        assertEquals(List.of(HEAD, CNY, EAST_ACCT), List.of(id(v, "parentorg"), id(v, "currency"), id(v, "subacct", 0)));
    }

    @Test
    void rowsByAccountTypeDefaultGroupAndStatus() {
        acct(411L, "normal", "in");
        acct(412L, "normal", "out");
        acct(413L, "closed", "inout");
        acct(414L, "freeze", "inout");
        // Group 511 is not default; it binds the four new accounts and the east account to EAST,
        // and SOUTH_ACCT to SOUTH.
        group(511L, HEAD, CNY, 411L, false, EAST_ACCT, EAST, 411L, EAST, 412L, EAST, 413L, EAST, 414L, EAST, SOUTH_ACCT, SOUTH);
        FormView up = open(UP);
        // Up rows are expected to hold only normal accounts of type inout or in: the east account
        // from GROUP and 411 from 511. 412 is of type out, and 413 and 414 are not normal.
        assertEquals(List.of(EAST_ACCT, 411L), subaccts(up));
        assertEquals(List.of(GROUP, 511L), List.of(id(up, "acctgrp", 0), id(up, "acctgrp", 1)));
        // The sub account lookup offers 412 as well, but neither 413 nor 414.
        assertEquals(List.of(EAST_ACCT, 411L, 412L), up.candidates(up.openF7("subacct", 0)));
        // Down rows take type out in place of in: the east account and 412.
        assertEquals(List.of(EAST_ACCT, 412L), subaccts(open(DOWN)));

        DynamicObject g = DataStore.load("fca_acctgroup", GROUP);
        g.set("isdefault", false);
        DataStore.save(g);
        up = open(UP);
        // With no default group each group's east row loads, so the east account appears twice,
        // first from GROUP and then from 511, followed by 411.
        assertEquals(List.of(EAST_ACCT, EAST_ACCT, 411L), subaccts(up));
        assertEquals(List.of(GROUP, 511L), List.of(id(up, "acctgrp", 0), id(up, "acctgrp", 1)));

        SystemParamServiceHelper.setParameter("fca", EAST, "defaultentry", false);
        // Without defaultentry for EAST, the bill opens with one empty row.
        assertEquals(List.of(0L), subaccts(open(UP)));
    }

    @Test
    void aSingleDirectionAccountLoadsOnceFromItsDefaultGroup() {
        acct(411L, "normal", "in");
        acct(412L, "normal", "out");
        DynamicObject g = DataStore.load("fca_acctgroup", GROUP);
        for (long a : new long[]{411L, 412L}) {
            DynamicObject r = g.getDynamicObjectCollection("entrys").addNew();
            r.set("bankacct", a);
            r.set("e_useorg", EAST);
        }
        DataStore.save(g);
        // 411 and 412 now sit in both the default GROUP and group 511.
        group(511L, HEAD, CNY, PARENT_ACCT, false, 411L, EAST, 412L, EAST);
        // Each loads once, from the default group: 411 for up and 412 for down.
        assertEquals(List.of(EAST_ACCT, 411L), subaccts(open(UP)));
        assertEquals(List.of(EAST_ACCT, 412L), subaccts(open(DOWN)));
    }

    @Test
    void aDisabledDefaultGroupIsPassedOver() {
        DynamicObject g = DataStore.load("fca_acctgroup", GROUP);
        g.set("enable", false);
        DataStore.save(g);
        save("bos_org", 104L, "name", "N");
        // With the default group disabled, the only enabled group for EAST, 511 of org 104,
        // supplies the header and the row.
        group(511L, 104L, CNY, PARENT_ACCT, false, EAST_ACCT, EAST);
        FormView v = open(UP);
        assertEquals(List.of(104L, CNY, EAST_ACCT, 511L), List.of(id(v, "parentorg"), id(v, "currency"), id(v, "subacct", 0), id(v, "acctgrp", 0)));
    }

    @Test
    void pushRefusesClosedOrFrozenAccountsPerKind() {
        acct(411L, "closed", "inout");
        acct(412L, "freeze", "inout");
        // Bills 611 to 614 are up applications in status C that use the closed and the frozen
        // account first as parent account, then as sub account.
        bill(UP, 611L, "C", EAST, HEAD, CNY, 411L, EAST_ACCT);
        bill(UP, 612L, "C", EAST, HEAD, CNY, 412L, EAST_ACCT);
        bill(UP, 613L, "C", EAST, HEAD, CNY, PARENT_ACCT, 411L);
        bill(UP, 614L, "C", EAST, HEAD, CNY, PARENT_ACCT, 412L);
        // For up, a closed parent account or a closed or frozen sub account is refused, while a
        // frozen parent account passes; tips are compared word for word, quotes included.
        assertEquals("母账户N411当前账户状态为已销户，无法发起上划处理，请确认后再操作。", push(UP, 611L));
        assertEquals("pushed", push(UP, 612L));
        assertEquals("子账户N411当前账户状态为已销户，无法发起上划处理，请确认后再操作。", push(UP, 613L));
        assertEquals("子账户“N412”当前账户状态为冻结，无法发起上划处理，请确认后再操作。", push(UP, 614L));
        bill(DOWN, 615L, "C", EAST, HEAD, CNY, 411L, EAST_ACCT);
        bill(DOWN, 616L, "C", EAST, HEAD, CNY, 412L, EAST_ACCT);
        bill(DOWN, 617L, "C", EAST, HEAD, CNY, PARENT_ACCT, 411L);
        bill(DOWN, 618L, "C", EAST, HEAD, CNY, PARENT_ACCT, 412L);
        // For down, a closed or frozen parent account and a closed sub account are refused, while
        // a frozen sub account passes.
        assertEquals("母账户N411当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", push(DOWN, 615L));
        assertEquals("母账户“N412”的账户状态为“冻结”，无法发起下拨处理，请确认后再操作。", push(DOWN, 616L));
        assertEquals("子账户N411当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", push(DOWN, 617L));
        assertEquals("pushed", push(DOWN, 618L));
    }

    @Test
    void headerChangesAskThenYesReloadsAndNoRestores() {
        PermissionServiceHelper.grant(USER, UP, PERM, SOUTH);
        save("bos_org", 104L, "name", "N");
        acct(411L, "normal", "inout");
        group(511L, 104L, CNY, 411L, false, 411L, EAST);
        group(512L, HEAD, USD, PARENT_ACCT, false, 411L, EAST);
        FormView v = open(UP);
        // Picking the value already held asks nothing.
        for (String f : new String[]{"company", "parentorg", "currency"}) {
            v.pickF7(v.openF7(f, 0), id(v, f));
            assertTrue(v.confirms.isEmpty(), f);
        }
        Object[][] changes = {{"company", SOUTH}, {"parentorg", 104L}, {"currency", USD}};
        for (Object[] c : changes) {
            String f = (String) c[0];
            long old = id(v, f);
            v.pickF7(v.openF7(f, 0), c[1]);
            // After No to a picked change, the same change typed asks again; the test expects one
            // pending question, and No once more keeps the old value and rows.
            v.answer(MessageBoxResult.No);
            v.typeF7(f, 0, c[1]);
            assertEquals(1, v.confirms.size(), f);
            v.answer(MessageBoxResult.No);
            assertEquals(old, id(v, f), f);
            assertEquals(List.of(EAST_ACCT), subaccts(v), f);
        }
        v.pickF7(v.openF7("parentorg", 0), 104L);
        // Yes to parent org 104 reloads from its group 511: CNY and account 411.
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of(104L, CNY, 411L, 511L), List.of(id(v, "parentorg"), id(v, "currency"), id(v, "subacct", 0), id(v, "acctgrp", 0)));
        v = open(UP);
        v.pickF7(v.openF7("currency", 0), USD);
        // Yes to USD reloads from group 512 of HEAD, the USD group that holds 411 for EAST.
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of(USD, 411L, 512L), List.of(id(v, "currency"), id(v, "subacct", 0), id(v, "acctgrp", 0)));

        v = open(DOWN);
        // With sourcebilltype set to the down transfer bill, a parent org change keeps the east
        // account row but clears its group and parent account.
        v.getModel().setValue("sourcebilltype", "fca_transdownbill");
        v.typeF7("parentorg", 0, 104L);
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of(104L, EAST_ACCT, 0L, 0L), List.of(id(v, "parentorg"), id(v, "subacct", 0), id(v, "acctgrp", 0), id(v, "pbankacct", 0)));
        v.typeF7("currency", 0, USD);
        v.answer(MessageBoxResult.Yes);
        // A currency change to USD then leaves a single row with no sub account.
        assertEquals(List.of(1, 0L), List.of(rows(v), id(v, "subacct", 0)));
    }
}
