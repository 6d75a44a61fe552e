package app.card2

import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.account.AuthSuccessEvent
import app.account.AuthenticateEmailErrorEvent
import app.account.AutoRegisterDataErrorEvent
import app.account.CheckUserSuccess
import app.account.LoginEmailDataErrorEvent
import app.account.RegisterSuccessEvent
import app.cache.CardDetailErrorEvent
import app.cache.CardResult
import app.cache.CardSuccess
import com.squareup.otto.Subscribe
import f5.TokenErrorEvent
import f5.TokenResponseEvent

/**
 * The card form opened when the card's workflow has the "check-card-exists" step: the
 * multi-step form of CardDetailFormFragment under its own name, which callers use for its tag
 * and to tell the screen apart.
 */
class CardFormFragment2 : CardDetailFormFragment() {
    // The app's bus (Otto) finds only the handlers a listener's own class declares: the form's
    // handlers are declared here again for this form's instances.
    @Subscribe override fun onAuthenticationEvent(ev: AuthSuccessEvent) = super.onAuthenticationEvent(ev)
    @Subscribe override fun onAuthenticationEventError(ev: AuthenticateEmailErrorEvent) = super.onAuthenticationEventError(ev)
    @Subscribe override fun onAutoRegistrationEvent(ev: RegisterSuccessEvent) = super.onAutoRegistrationEvent(ev)
    @Subscribe override fun onAutoRegistrationEventError(ev: AutoRegisterDataErrorEvent) = super.onAutoRegistrationEventError(ev)
    @Subscribe override fun onCardDetailErrorEvent(ev: CardDetailErrorEvent) = super.onCardDetailErrorEvent(ev)
    @Subscribe override fun onCheckUserErrorEvent(ev: LoginEmailDataErrorEvent) = super.onCheckUserErrorEvent(ev)
    @Subscribe override fun onCheckUserServerEvent(ev: CheckUserSuccess) = super.onCheckUserServerEvent(ev)
    @Subscribe override fun onDeleteCardEvent(ev: UnlinkResponse) = super.onDeleteCardEvent(ev)
    @Subscribe override fun onDeleteCardEventError(ev: UnlinkErrorEvent) = super.onDeleteCardEventError(ev)
    @Subscribe override fun onErrorEvent(ev: LoginEmailDataErrorEvent) = super.onErrorEvent(ev)
    @Subscribe override fun onGetTokenErrorEvent(ev: TokenErrorEvent) = super.onGetTokenErrorEvent(ev)
    @Subscribe override fun onGetTokenResponseEvent(ev: TokenResponseEvent) = super.onGetTokenResponseEvent(ev)
    @Subscribe override fun onIssueCardServerErrorEvent(ev: CardResult) = super.onIssueCardServerErrorEvent(ev)
    @Subscribe override fun onIssueCardServerEvent(ev: CardSuccess) = super.onIssueCardServerEvent(ev)
    @Subscribe override fun onServerEvent(ev: CheckUserSuccess) = super.onServerEvent(ev)

    companion object {
        const val TAG = "CardFormFragment2"
    }
}
