package es.zenravia.mokmok.activities;

// PLACEHOLDER written by the lead so the tree compiles; the BalanceActivity helper replaces this file entirely.
public class BalanceActivity extends BaseFragmentActivity {
}
